// Stand-in for the native map engine's view and renderer: the window stands for the GL surface.
package globus.glmap

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.TextureView
import android.view.View
import androidx.core.view.doOnAttach
import java.io.File
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.pow

class GLMapTextureView(context: Context) : TextureView(context) {
    val renderer = GLMapViewRenderer(this)
}

class GLMapViewRenderer(private val view: View) {
    var mapGeoCenter = MapGeoPoint(0.0, 0.0)
    var mapZoom = 0.0
    var mapAngle = 0.0
    var mapPitch = 0.0
    val mapOrigin = MapPoint(0.5, 0.5)
    val drawables = mutableListOf<GLMapDrawable>()
    var tileSources: Array<GLMapRasterTileSource> = emptyArray()
        private set

    /** Internal units per pixel: the world is 256 pixels wide at zoom 0. */
    val mapScale get() = MapPoint.WORLD / 256 / 2.0.pow(mapZoom)

    fun doWhenSurfaceCreated(action: () -> Unit) = view.doOnAttach { action() }

    fun add(drawable: GLMapDrawable) {
        drawables += drawable
        (drawable as? GLMapMarkerLayer)?.draw(this)
    }

    fun remove(drawable: GLMapDrawable) { drawables -= drawable }

    fun setTileSources(sources: Array<GLMapRasterTileSource>) { tileSources = sources }

    fun convertDisplayToInternal(point: MapPoint): MapPoint {
        val center = MapPoint.CreateFromGeoCoordinates(mapGeoCenter.lat, mapGeoCenter.lon)
        return MapPoint(
            center.x + (point.x - mapOrigin.x * view.width) * mapScale,
            center.y - (point.y - mapOrigin.y * view.height) * mapScale,
        )
    }

    fun convertMetersToInternal(meters: Double) =
        meters * MapPoint.WORLD / (2 * PI * 6378137.0 * cos(mapGeoCenter.lat * PI / 180))

    fun animate(duration: Double, block: (GLMapAnimation) -> Unit): GLMapAnimation {
        val animation = GLMapAnimation()
        block(animation)
        // Values set in the block only take effect all at once when the duration ends, with no
        // steps in between, while the map engine moves them smoothly over the duration.
        Handler(Looper.getMainLooper()).postDelayed({ animation.cancel(true) }, (duration * 1000).toLong())
        return animation
    }
}

class GLMapAnimation {
    private var targets: MutableList<() -> Unit>? = mutableListOf()

    fun setPosition(drawable: GLMapDrawable, point: MapPoint) { targets?.add { drawable.setPosition(point) } }

    fun setScale(drawable: GLMapDrawable, scale: Double) { targets?.add { drawable.setScale(scale) } }

    fun cancel(finish: Boolean) {
        val ending = targets ?: return
        targets = null
        if (finish) ending.forEach { it() }
    }
}

class GLMapStorageFile(val file: File)

open class GLMapRasterTileSource(val storage: GLMapStorageFile) {
    open fun urlForTilePos(x: Int, y: Int, z: Int): String? = null
}

object SVGRender {
    /** A placeholder for the SVG asset: one solid square, 32 × scale pixels, in the tint (grey without one). */
    fun render(asset: String, scale: Double, tint: Long?): Bitmap {
        val size = (32 * scale).toInt().coerceAtLeast(1)
        return Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).apply { eraseColor(tint?.toInt() ?: Color.GRAY) }
    }
}
