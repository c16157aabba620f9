/*
 * Adapts a native track to the shared API. Data and count are shared references, so `append` and
 * `setRoute` work on the same current track data. Each change builds replacement data and hands it
 * to the controller's addTrackReplace. Progress values are cached locally because they are only
 * ever written to the native track.
 */
package globus.glmap

import globus.glmap.core.GeoPoint
import globus.glmap.core.TrackSource

import kotlin.jvm.internal.Ref

internal class AndroidMapTrack(
    private val owned: TrackOwned,
    private val data: Ref.ObjectRef<GLMapTrackData?>,
    private val count: Ref.IntRef,
    private val native: GLMapTrack,
    private val parsed: GLMapVectorStyle,
) : MapTrack() {
    override var hidden: Boolean
        get() = owned.isHidden
        set(value) { owned.isHidden = value }

    override fun append(point: GeoPoint, color: Long) {
        owned.checkActive()
        // Keeps the low 32 bits of the Long as the ARGB int.
        val argb = color.toInt()
        // With no data yet, a one-point track is built; otherwise the existing track is copied
        // with the point added. The flag is true on every hundredth append, at counts 100, 200 and
        // so on.
        AndroidMapController.addTrackReplace(native, parsed, data, owned, data.element?.copyTrackAndAddGeoPoint(point.latitude, point.longitude, argb, count.element > 0 && count.element % 100 == 0) ?: GLMapTrackData({ _, pointData -> GLMapTrackData.setPointDataGeo(pointData, point.latitude, point.longitude, argb) }, 1))
        count.element += 1
    }

    override fun setRoute(route: TrackSource, color: Long) {
        owned.checkActive()
        // Resetting the count restarts the hundred-append cycle for appends after a route.
        count.element = 0
        AndroidMapController.addTrackReplace(native, parsed, data, owned, route.trackData(color).native)
    }

    /**
     * The backing value starts at 0 until the first set.
     */
    private var progressColorValue = 0L
    override var progressColor: Long
        get() = progressColorValue
        set(value) {
            owned.checkActive()
            progressColorValue = value
            native.setProgressColor(value.toInt())
        }

    private var progressValue = 0.0
    override var progress: Double
        get() = progressValue
        set(value) {
            owned.checkActive()
            progressValue = value
            native.setProgressIndex(value)
        }

    override fun remove() = owned.removeOwned()
}
