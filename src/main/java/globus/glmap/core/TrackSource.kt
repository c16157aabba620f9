package globus.glmap.core

import globus.glmap.GLMapTrackData
import java.io.Closeable

private fun trackData(points: List<GeoPoint>, argb: Int) = GLMapTrackData(
    { i, pointData -> GLMapTrackData.setPointDataGeo(pointData, points[i].latitude, points[i].longitude, argb) },
    points.size,
)

class TrackSource(val points: List<GeoPoint>) {
    /** Every point in the colour's low 32 bits (ARGB). */
    fun trackData(color: Long): TrackData = TrackData(trackData(points, color.toInt()))
}

class TrackData(val native: GLMapTrackData)

/** A maneuver's line; [index] is the maneuver's point. */
class LineSource(val points: List<GeoPoint>, val index: Int) {
    fun lineData(): LineData = LineData(trackData(points, 0), index)
}

class LineData(val native: GLMapTrackData, val index: Int) : Closeable {
    override fun close() = native.dispose()
}
