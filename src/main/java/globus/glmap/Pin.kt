package globus.glmap

import globus.glmap.core.GeoPoint

/**
 * A pin: a coordinate and the index of the variant to draw there.
 */
public data class Pin(
    val point: GeoPoint,
    val variant: Int
)
