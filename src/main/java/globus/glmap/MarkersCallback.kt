/*
 * Supplies the native marker collection with each marker's location, style and optional name
 * label. For merged clusters it supplies a count-based style and the count as text.
 */
package globus.glmap

import android.graphics.Point

internal class MarkersCallback(
    private val style: MarkerStyle,
    private val text: GLMapVectorStyle,
) : GLMapMarkerStyleCollectionDataCallback() {
    override fun getLocation(marker: Any): MapPoint = (marker as GLMapVectorObject).point()
    override fun fillData(marker: Any, data: Long) {
        GLMapMarkerStyleCollection.setMarkerStyle(data, 0)
        // Without a nameKey, markers get style 0 and no label.
        val nameKey = style.nameKey ?: return
        (marker as GLMapVectorObject).valueForKey(nameKey)?.use { name ->
            name.getString()?.let { GLMapMarkerStyleCollection.setMarkerText(data, it, 0, Point(0, 8), text) }
        }
    }

    override fun fillUnionData(count: Int, data: Long) {
        val unionStyle = style.unionStyle ?: return
        // The chosen style index is clamped to the image range; with 5 images, a result of 9
        // becomes 4.
        GLMapMarkerStyleCollection.setMarkerStyle(data, unionStyle(count).coerceIn(0, style.images.size - 1))
        GLMapMarkerStyleCollection.setMarkerText(data, count.toString(), 0, Point(0, 0), text)
    }
}
