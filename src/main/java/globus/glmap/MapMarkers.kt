package globus.glmap

import globus.glmap.core.GeoBounds
import globus.glmap.core.MapTap

/**
 * A managed set of markers with selection state.
 */
public abstract class MapMarkers : MapDrawable() {
    /** Bounds of the markers, or null if unknown. */
    public abstract val bounds: GeoBounds?

    /** The index of the marker hit by [tap] within [distance], or null. */
    public abstract fun pick(tap: MapTap, distance: Double = 24.0): Int?

    /** Select (or clear, with null) the marker with `index`. */
    public abstract fun select(index: Int?)
}
