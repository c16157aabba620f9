// Stand-in for the native map engine (no registry serves it): keeps what it is given, draws nothing.
package globus.glmap

import android.graphics.Bitmap
import android.graphics.Rect
import kotlinx.serialization.json.*
import kotlin.math.*

/** A point in internal units: spherical Mercator, the world [WORLD] units wide, y growing northwards. */
data class MapPoint(val x: Double, val y: Double) {
    companion object {
        const val WORLD = 1073741824.0

        fun CreateFromGeoCoordinates(lat: Double, lon: Double) =
            MapPoint((lon + 180) / 360 * WORLD, (1 + ln(tan(PI / 4 + lat * PI / 360)) / PI) / 2 * WORLD)
    }
}

data class MapGeoPoint(val lat: Double, val lon: Double) {
    constructor(point: MapPoint) : this(
        (4 * atan(exp((point.y / MapPoint.WORLD * 2 - 1) * PI)) - PI) * 90 / PI,
        point.x / MapPoint.WORLD * 360 - 180,
    )
}

open class GLNativeObject {
    var disposed = false
        private set

    /**
     * In this stub, dispose only sets a flag, while the library's dispose releases the native
     * object that the wrapper holds.
     */
    fun dispose() { disposed = true }
}

open class GLMapDrawable : GLNativeObject() {
    var position = MapPoint(0.0, 0.0)
        private set
    var scale = 1.0
        private set
    var hidden = false

    fun setPosition(value: MapPoint) { position = value }

    fun setScale(value: Double) { scale = value }
}

class GLMapImage(val bitmap: Bitmap) : GLMapDrawable()

class GLMapBalloon : GLMapDrawable() {
    var text: String? = null
    var style: GLMapVectorStyle? = null
    var insets: Rect? = null

    fun setText(text: String, style: GLMapVectorStyle, insets: Rect, image: Bitmap?) {
        this.text = text
        this.style = style
        this.insets = insets
    }
}

class GLMapTrack : GLMapDrawable() {
    var data: GLMapTrackData? = null
    var style: GLMapVectorStyle? = null
    var progress = 0.0
    var progressArgb = 0

    fun setData(data: GLMapTrackData, style: GLMapVectorStyle) {
        this.data = data
        this.style = style
    }

    fun setProgressColor(value: Int) { progressArgb = value }

    fun setProgressIndex(value: Double) { progress = value }
}

class GLMapLineArrow(val style: GLMapVectorStyle) : GLMapDrawable() {
    var line: List<GLMapTrackPoint> = emptyList()
    var index = 0

    fun setLine(line: GLMapTrackData, index: Int) {
        this.line = line.points
        this.index = index
    }
}

class GLMapVectorLayer : GLMapDrawable() {
    var objects: Array<GLMapVectorObject> = emptyArray()
    var style: GLMapVectorStyle? = null

    fun setVectorObjects(objects: Array<GLMapVectorObject>, style: GLMapVectorStyle) {
        this.objects = objects
        this.style = style
    }
}

interface GLMapImageGroupCallback {
    fun getImageVariantsCount(): Int
    fun getImageVariantBitmap(variant: Int): Bitmap
    fun getImageVariantOffset(variant: Int): MapPoint
    fun getImagesCount(): Int
    fun getImageIndex(imageIndex: Int): Int
    fun getImagePos(imageIndex: Int): MapPoint
    fun updateStarted()
    fun updateFinished()
}

class GLMapImageGroup(private val callback: GLMapImageGroupCallback) : GLMapDrawable() {
    /** What the last update read. */
    var variants: List<Pair<Bitmap, MapPoint>> = emptyList()
    var images: List<Pair<MapPoint, Int>> = emptyList()

    fun setNeedsUpdate(animated: Boolean) {
        callback.updateStarted()
        try {
            variants = List(callback.getImageVariantsCount()) {
                callback.getImageVariantBitmap(it) to callback.getImageVariantOffset(it)
            }
            images = List(callback.getImagesCount()) { callback.getImagePos(it) to callback.getImageIndex(it) }
        } finally {
            callback.updateFinished()
        }
    }
}

data class GLMapTrackPoint(val lat: Double, val lon: Double, val color: Int, val newSegment: Boolean = false)

class GLMapTrackData private constructor(val points: List<GLMapTrackPoint>) : GLNativeObject() {
    constructor(fill: (Int, Long) -> Unit, count: Int) : this(List(count) { fill(it, it.toLong()); written })

    fun copyTrackAndAddGeoPoint(lat: Double, lon: Double, color: Int, newSegment: Boolean) =
        GLMapTrackData(points + GLMapTrackPoint(lat, lon, color, newSegment))

    companion object {
        private var written = GLMapTrackPoint(0.0, 0.0, 0)

        // This stub ignores pointData and keeps the point in a shared field, which the fill
        // constructor reads after each call, while the library writes the point into the native
        // buffer that pointData addresses.
        fun setPointDataGeo(pointData: Long, lat: Double, lon: Double, color: Int) {
            written = GLMapTrackPoint(lat, lon, color)
        }
    }
}

class GLMapVectorStyle private constructor(val text: String) : GLNativeObject() {
    companion object {
        /**
         * This stub accepts any text that has a brace block, while the library parses the style
         * text and gives null when the parse fails.
         */
        fun createStyle(text: String): GLMapVectorStyle? =
            if (Regex("\\{[^}]*}").containsMatchIn(text)) GLMapVectorStyle(text) else null
    }
}

class GLMapValue(private val value: JsonPrimitive) : AutoCloseable {
    fun getString(): String? = value.contentOrNull

    override fun close() {}
}

/** A GeoJSON geometry of [type] with its points in internal units. */
class GLMapVectorObject(
    val type: String,
    val points: List<MapPoint>,
    private val properties: JsonObject? = null,
) : GLNativeObject() {
    fun point() = points.first()

    fun valueForKey(key: String) = (properties?.get(key) as? JsonPrimitive)?.let(::GLMapValue)

    companion object {
        fun createFromGeoJSON(text: String): Array<GLMapVectorObject> {
            val root = Json.parseToJsonElement(text).jsonObject
            return (root["features"]?.jsonArray?.map { it.jsonObject } ?: listOf(root)).map { feature ->
                val geometry = feature["geometry"]?.jsonObject ?: feature
                GLMapVectorObject(geometry["type"]!!.jsonPrimitive.content, points(geometry["coordinates"]!!), feature["properties"] as? JsonObject)
            }.toTypedArray()
        }

        private fun points(coordinates: JsonElement): List<MapPoint> = coordinates.jsonArray.let {
            if (it[0] !is JsonPrimitive) return it.flatMap(::points)
            listOf(MapPoint.CreateFromGeoCoordinates(it[1].jsonPrimitive.double, it[0].jsonPrimitive.double))
        }
    }
}
