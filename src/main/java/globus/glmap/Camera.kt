/*
 * Serializable map camera position; angle and pitch default to zero.
 */
package globus.glmap

import kotlinx.serialization.Serializable

@Serializable
data class Camera(
    val latitude: Double,
    val longitude: Double,
    val zoom: Double,
    val angle: Double = 0.0,
    val pitch: Double = 0.0,
)
