package globus.glmap

import kotlinx.serialization.Serializable

/**
 * A persisted map state: the camera position plus scale and origin.
 */
@Serializable
public data class MapState(
    val latitude: Double,
    val longitude: Double,
    val zoom: Double,
    val scale: Double,
    val angle: Double,
    val pitch: Double,
    val originX: Double,
    val originY: Double
) {
    /** The camera part of the state. */
    fun camera(): Camera = Camera(latitude, longitude, zoom, angle, pitch)
}
