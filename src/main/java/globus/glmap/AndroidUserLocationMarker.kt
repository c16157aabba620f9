/*
 * Moves the user-location image and its accuracy circle to each location fix. The circle is scaled
 * from the fix accuracy. The first fix is applied directly and unhides the marker; later fixes
 * animate when the controller has an active animation.
 */
package globus.glmap

import globus.glmap.core.LocationFix
import globus.glmap.core.mapPoint

import kotlin.jvm.internal.Ref

internal class AndroidUserLocationMarker(
    private val owned: UserLocationOwned,
    private val controller: AndroidMapController,
    private val first: Ref.BooleanRef,
    private val image: GLMapImage,
    private val circle: GLMapVectorLayer,
) : UserLocationMarker() {
    override var hidden: Boolean
        get() = owned.isHidden
        set(value) { owned.isHidden = value }

    override fun update(fix: LocationFix) {
        owned.checkActive()
        val position = mapPoint(fix.point)
        // The accuracy in internal units is divided by 2048; 4096 units gives a scale of 2.
        val scale = controller.renderer.convertMetersToInternal(fix.accuracy) / 2048.0
        val active = controller.animation
        // The first fix skips animation so the marker does not glide in from its initial position.
        if (!first.element && active != null) {
            active.setPosition(image, position)
            active.setPosition(circle, position)
            active.setScale(circle, scale)
        } else {
            image.setPosition(position)
            circle.setPosition(position)
            circle.setScale(scale)
        }
        // Runs once, so the marker is unhidden only after it has a real position.
        if (first.element) {
            first.element = false
            owned.isHidden = false
        }
    }

    override fun remove() = owned.removeOwned()
}
