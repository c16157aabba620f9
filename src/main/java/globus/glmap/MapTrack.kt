package globus.glmap

import globus.glmap.core.GeoPoint
import globus.glmap.core.TrackSource

/**
 * Overlay holding a track of appended points and a route with progress.
 */
public abstract class MapTrack : MapDrawable() {
    /** Append [point] to the track at [color]. */
    public abstract fun append(point: GeoPoint, color: Long)

    /** Set the route from a [TrackSource] drawn at [color]. */
    public abstract fun setRoute(route: TrackSource, color: Long)

    /**
     * Color used to draw route progress.
     */
    public abstract var progressColor: Long

    /**
     * Progress along the route from setRoute, shown in progressColor.
     */
    public abstract var progress: Double
}
