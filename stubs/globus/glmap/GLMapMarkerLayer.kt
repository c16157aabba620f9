// Stand-in for the native map engine's marker layer: forms markers and unions through the callback.
package globus.glmap

import android.graphics.Bitmap
import android.graphics.Point
import kotlin.math.hypot

abstract class GLMapMarkerStyleCollectionDataCallback {
    abstract fun getLocation(marker: Any): MapPoint
    abstract fun fillData(marker: Any, data: Long)
    abstract fun fillUnionData(count: Int, data: Long)
}

/** A drawn marker, or a union of [count] markers, with the style and text the callback gave it. */
data class GLMapMarkerData(val count: Int, var style: Int? = null, var text: String? = null)

class GLMapMarkerStyleCollection : GLNativeObject() {
    val styles = mutableListOf<Bitmap>()
    var callback: GLMapMarkerStyleCollectionDataCallback? = null

    fun addStyle(bitmap: Bitmap) { styles += bitmap }

    fun setDataCallback(callback: GLMapMarkerStyleCollectionDataCallback) { this.callback = callback }

    companion object {
        private var filling = listOf<GLMapMarkerData>()

        fun setMarkerStyle(data: Long, style: Int) { filling[data.toInt()].style = style }

        /**
         * Only the text is kept here, and color, offset and style are ignored, while the map
         * engine draws the label with them.
         */
        fun setMarkerText(data: Long, text: String, color: Int, offset: Point, style: GLMapVectorStyle) {
            filling[data.toInt()].text = text
        }

        internal fun fill(markers: List<GLMapMarkerData>, fill: (Long) -> Unit) {
            filling = markers
            markers.indices.forEach { fill(it.toLong()) }
        }
    }
}

class GLMapMarkerLayer(
    objects: Array<Any>,
    private val styles: GLMapMarkerStyleCollection,
    private val clusteringRadius: Double,
) : GLMapDrawable() {
    var objects = objects.toList()
    var markers = listOf<GLMapMarkerData>()
    private var renderer: GLMapViewRenderer? = null

    /** Markers closer than clusteringRadius pixels to a group's first marker join it as a union. */
    fun draw(renderer: GLMapViewRenderer) {
        this.renderer = renderer
        val callback = styles.callback ?: return
        val groups = mutableListOf<MutableList<Any>>()
        for (marker in objects) {
            val location = callback.getLocation(marker)
            groups.firstOrNull { distance(callback.getLocation(it[0]), location) / renderer.mapScale < clusteringRadius }
                ?.add(marker) ?: groups.add(mutableListOf(marker))
        }
        markers = groups.map { GLMapMarkerData(it.size) }
        GLMapMarkerStyleCollection.fill(markers) { data ->
            val group = groups[data.toInt()]
            if (group.size == 1) callback.fillData(group[0], data) else callback.fillUnionData(group.size, data)
        }
    }

    fun objectsNearPoint(renderer: GLMapViewRenderer, point: MapPoint, distance: Double): List<Any>? {
        val callback = styles.callback ?: return null
        return objects.filter { distance(callback.getLocation(it), point) <= distance * renderer.mapScale }.ifEmpty { null }
    }

    /**
     * The animated flag is ignored here, so the markers change at once and are redrawn on the
     * spot, while the map engine can animate the change.
     */
    fun modify(add: Array<Any>?, remove: Set<*>?, animated: Boolean, completion: Runnable?) {
        objects = objects.filterNot { remove?.contains(it) == true } + add.orEmpty()
        renderer?.let(::draw)
        completion?.run()
    }

    private fun distance(a: MapPoint, b: MapPoint) = hypot(a.x - b.x, a.y - b.y)
}
