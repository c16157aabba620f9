package globus.glmap

import globus.glmap.core.GeoPoint

/**
 * A single image placed at a [GeoPoint] with a [scale].
 */
public abstract class MapImage : MapDrawable() {
    /**
     * Where the image is anchored; it is drawn there at scale.
     */
    public abstract var position: GeoPoint
    public abstract var scale: Double
}
