/*
 * Adapts a native image to the shared image API. Position and scale keep the last value set and
 * push it to the native image. The push goes through the controller's current animation when there
 * is one, otherwise it is applied directly.
 */
package globus.glmap

import globus.glmap.core.GeoPoint
import globus.glmap.core.mapPoint

internal class AndroidMapImage(
    private val owned: ImageOwned,
    initialPosition: GeoPoint,
    private val controller: AndroidMapController,
    private val native: GLMapImage,
) : MapImage() {
    override var hidden: Boolean
        get() = owned.isHidden
        set(value) { owned.isHidden = value }

    /**
     * Only stored here; the native image is not moved until a later set.
     */
    override var position: GeoPoint = initialPosition
        set(value) {
            owned.checkActive()
            field = value
            // The direct set happens only when the controller has no animation.
            controller.animation?.setPosition(native, mapPoint(value)) ?: native.setPosition(mapPoint(value))
        }

    override var scale: Double = 1.0
        set(value) {
            owned.checkActive()
            field = value
            controller.animation?.setScale(native, value) ?: native.setScale(value)
        }

    override fun remove() = owned.removeOwned()
}
