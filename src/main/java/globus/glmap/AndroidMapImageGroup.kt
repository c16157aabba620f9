/*
 * Adapts a native image group to the shared API. `setPins` validates the pins, converts them, and
 * swaps the pin list shared with the render callback under their common lock. It then asks the
 * native group to refresh.
 */
package globus.glmap

import android.graphics.Bitmap

import globus.glmap.core.mapPoint

import java.util.concurrent.locks.ReentrantLock

import kotlin.concurrent.withLock
import kotlin.jvm.internal.Ref

internal class AndroidMapImageGroup(
    private val owned: ImageGroupOwned,
    private val lock: ReentrantLock,
    private val pins: Ref.ObjectRef<List<Pair<MapPoint, Int>>>,
    private val native: GLMapImageGroup,
    private val bitmaps: List<Bitmap>,
) : MapImageGroup() {
    override var hidden: Boolean
        get() = owned.isHidden
        set(value) { owned.isHidden = value }

    override fun setPins(value: List<Pin>) {
        owned.checkActive()
        // Each variant must index into bitmaps; with 3 bitmaps only 0..2 pass, so the callback
        // never reads out of range.
        if (value.any { it.variant !in bitmaps.indices }) throw IllegalArgumentException("invalid_argument")
        // Converted outside the lock to keep lock hold time short.
        val next = value.map { mapPoint(it.point) to it.variant }
        lock.withLock {
            pins.element = next
        }
        // Requested after the lock is released, so the callback can take it.
        native.setNeedsUpdate(false)
    }

    override fun remove() = owned.removeOwned()
}
