/*
 * Adapts a native balloon to the shared balloon API. `show` sets padded text, then the converted
 * position, and only then unhides the balloon. Visibility and removal go through the owning
 * record.
 */
package globus.glmap

import android.graphics.Rect

import globus.glmap.core.GeoPoint
import globus.glmap.core.mapPoint

internal class AndroidMapBalloon(
    private val owned: BalloonOwned,
    private val native: GLMapBalloon,
    private val style: GLMapVectorStyle,
    private val controller: AndroidMapController,
) : MapBalloon() {
    override var hidden: Boolean
        get() = owned.isHidden
        set(value) { owned.isHidden = value }

    override fun show(point: GeoPoint, text: String) {
        // Checked before any native call.
        owned.checkActive()
        native.setText(
            text,
            style,
            Rect(controller.balloonDp(12), controller.balloonDp(8), controller.balloonDp(12), controller.balloonDp(8)),
            null,
        )
        native.setPosition(mapPoint(point))
        // Unhidden last so the balloon never appears with stale text or position.
        owned.isHidden = false
    }

    override fun remove() = owned.removeOwned()
}
