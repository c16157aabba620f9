package globus.glmap

import globus.glmap.core.GeoPoint

/**
 * The floating balloon shown over the map: markup [text] anchored at a [point].
 */
public abstract class MapBalloon : MapDrawable() {
    /** Shows the balloon anchored at [point], filled with [text]. */
    public abstract fun show(point: GeoPoint, text: String)
}
