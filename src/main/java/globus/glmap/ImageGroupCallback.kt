/*
 * Feeds the native image group its bitmaps and pins on demand. `updateStarted` and
 * `updateFinished` hold the shared lock across an update, so `setPins` cannot swap the pin list
 * mid-read.
 */
package globus.glmap

import android.graphics.Bitmap

import java.util.concurrent.locks.ReentrantLock

import kotlin.jvm.internal.Ref

internal class ImageGroupCallback(
    private val bitmaps: List<Bitmap>,
    private val pins: Ref.ObjectRef<List<Pair<MapPoint, Int>>>,
    private val lock: ReentrantLock,
) : GLMapImageGroupCallback {
    override fun getImageVariantsCount(): Int = bitmaps.size

    override fun getImageVariantBitmap(variant: Int): Bitmap = bitmaps[variant]
    /**
     * Half the bitmap width horizontally; a 40-pixel-wide bitmap gives (20, 0).
     */
    override fun getImageVariantOffset(variant: Int): MapPoint = MapPoint(bitmaps[variant].width / 2.0, 0.0)
    override fun getImagesCount(): Int = pins.element.size

    /**
     * Reads the current list on each call, so these calls are consistent only inside the locked
     * update.
     */
    override fun getImageIndex(imageIndex: Int): Int = pins.element[imageIndex].second
    override fun getImagePos(imageIndex: Int): MapPoint = pins.element[imageIndex].first
    override fun updateStarted() {
        lock.lock()
    }

    override fun updateFinished() {
        lock.unlock()
    }
}
