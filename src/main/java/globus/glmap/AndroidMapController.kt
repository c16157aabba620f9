/*
 * Implements MapController on a GLMapTextureView. Each add call builds native GLMap objects, wraps
 * them in an Owned subclass that puts its drawables on the renderer and registers itself, and
 * returns a wrapper over them. dispose walks the registered list to remove those drawables and
 * dispose their native objects; after that, vector-layer updates that are still running report
 * Cancelled. Vector layers live apart from Owned, in two parallel lists indexed by VectorLayer.id,
 * and a serial per layer lets only the newest update land. With fixture set, init seeds the
 * camera, a marker and a track from fixtureJson.
 */
package globus.glmap

import android.content.Context
import globus.glmap.core.GeoBounds
import globus.glmap.core.GeoPoint
import globus.glmap.core.MapTap
import globus.glmap.core.TrackSource
import globus.glmap.core.mapPoint
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import java.io.File
import java.util.concurrent.locks.ReentrantLock
import kotlin.jvm.internal.Ref
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * Only the parts of the fixture JSON that init reads; the track keeps GeoJSON's shape, with each
 * feature's coordinates as [longitude, latitude] pairs.
 */
@Serializable private class FixtureMap(val camera: Camera, val marker: GeoPoint, val track: FixtureTrack)

@Serializable private class FixtureTrack(val features: List<FixtureFeature>)

@Serializable private class FixtureFeature(val geometry: FixtureGeometry)

@Serializable private class FixtureGeometry(val coordinates: List<List<Double>>)

internal class AndroidMapController(private val context: Context, fixture: Boolean) : MapController() {
    val map = GLMapTextureView(context)
    val renderer get() = map.renderer
    var onTap: () -> Unit = {}
    /**
     * Set once by dispose and never cleared; update checks it on Main to answer Cancelled.
     */
    var disposed = false
        private set
    /**
     * The engine animation of the animate block that is running now, or null outside such a block.
     */
    var animation: GLMapAnimation? = null
    /**
     * Every Owned that is still active, in creation order; each Owned adds itself on construction
     * and removes itself in removeOwned.
     */
    private val registered = mutableListOf<Owned>()
    private val layers = mutableListOf<GLMapVectorLayer>()
    /**
     * For each vector layer, at the same index as in layers, the serial of its latest update call.
     */
    private val updates = mutableListOf<Int>()

    /** Drawables on the map and the native objects they use, added and removed together. */
    open class Owned(
        private val controller: AndroidMapController,
        private val items: List<GLMapDrawable>,
        private val natives: List<GLNativeObject> = emptyList(),
    ) {
        // Cleared once by removeOwned, after which checkActive throws
        // IllegalStateException("removed").
        private var active = true

        // Building an Owned is what puts its drawables on the map, so there is no separate attach
        // step to forget.
        init {
            items.forEach(controller.renderer::add)
            controller.registered += this
        }

        // The setter pushes the flag to every drawable; the getter returns the last value set, not
        // the drawables' own flags.
        var isHidden = false
            set(value) {
                field = value
                items.forEach { it.hidden = value }
            }

        fun checkActive() = check(active) { "removed" }

        // Returns at once on a second call, so dispose and a user's remove can both reach the same
        // object. The drawables leave the renderer first, then every native object is disposed,
        // then the entry leaves registered.
        fun removeOwned() {
            if (!active) return
            active = false
            items.forEach(controller.renderer::remove)
            natives.forEach { it.dispose() }
            controller.registered -= this
        }
    }

    init {
        // onTap is read at each click, so a value assigned later still takes effect.
        map.setOnClickListener { onTap() }
        if (fixture) {
            // ignoreUnknownKeys lets the fixture JSON carry fields that FixtureMap does not
            // declare.
            val data = Json { ignoreUnknownKeys = true }.decodeFromString<FixtureMap>(fixtureJson)
            move(data.camera)
            addImage(SvgImage("marker.svg"), data.marker)
            // GeoJSON stores longitude first, so it[1] is the latitude; the coordinates of every
            // feature are joined into one route.
            val points = data.track.features.flatMap { it.geometry.coordinates }.map { GeoPoint(it[1], it[0]) }
            addTrack("{width: 4pt; color: #3F8FFFFF;}").setRoute(TrackSource(points), 0xFF3F8FFF)
        }
    }

    fun dispose() {
        disposed = true
        // Iterates over a copy, because removeOwned deletes from registered while the loop is
        // running.
        registered.toList().forEach { it.removeOwned() }
    }

    /**
     * Converts dp to pixels with the display density, rounded to the nearest integer: at a density
     * of 2.625, 12 dp gives 31.5, which rounds to 32.
     */
    fun balloonDp(value: Int): Int = (value * context.resources.displayMetrics.density).roundToInt()

    /**
     * Turns tap pixels into internal map units through the renderer's current view.
     */
    fun internal(tap: MapTap): MapPoint = renderer.convertDisplayToInternal(MapPoint(tap.x, tap.y))

    private fun bitmap(image: SvgImage) = SVGRender.render(image.asset, image.scale, image.tint)

    /**
     * A style the engine cannot parse (null) becomes IllegalArgumentException("invalid_argument"),
     * which every add method taking a style string throws.
     */
    private fun style(text: String) = GLMapVectorStyle.createStyle(text) ?: throw IllegalArgumentException("invalid_argument")

    override fun move(camera: Camera) {
        renderer.mapGeoCenter = MapGeoPoint(camera.latitude, camera.longitude)
        renderer.mapZoom = camera.zoom
        renderer.mapAngle = camera.angle
        renderer.mapPitch = camera.pitch
    }

    override fun state(): MapState = renderer.run {
        MapState(mapGeoCenter.lat, mapGeoCenter.lon, mapZoom, mapScale, mapAngle, mapPitch, mapOrigin.x, mapOrigin.y)
    }

    /**
     * While block runs, animation exposes the running engine animation to the code that block
     * calls; finally clears it even if block throws, so later changes are not treated as part of
     * it.
     */
    override fun animate(duration: Double, block: () -> Unit): MapAnimation = AndroidMapAnimation(
        renderer.animate(duration) {
            animation = it
            try { block() } finally { animation = null }
        },
    )

    override fun addImage(image: SvgImage, position: GeoPoint): MapImage {
        // The geographic position is converted to internal units before the image is placed.
        val native = GLMapImage(bitmap(image)).apply { setPosition(mapPoint(position)) }
        return AndroidMapImage(ImageOwned(this, listOf(native)), position, this, native)
    }

    override fun addImageGroup(variants: List<SvgImage>): MapImageGroup {
        // Every variant is rendered to a bitmap once, up front.
        val bitmaps = variants.map(::bitmap)
        val lock = ReentrantLock()
        // The callback and the returned group get the same Ref and lock, so a list the group swaps
        // in under the lock is the one the callback reads.
        val pins = Ref.ObjectRef<List<Pair<MapPoint, Int>>>().apply { element = emptyList() }
        val native = GLMapImageGroup(ImageGroupCallback(bitmaps, pins, lock))
        return AndroidMapImageGroup(ImageGroupOwned(this, listOf(native)), lock, pins, native, bitmaps)
    }

    override fun addBalloon(style: String): MapBalloon {
        val parsed = style(style)
        val native = GLMapBalloon()
        // A balloon starts hidden and stays so until it is shown.
        return AndroidMapBalloon(BalloonOwned(this, listOf(native), listOf(parsed)).apply { isHidden = true }, native, parsed, this)
    }

    override fun addTrack(style: String): MapTrack {
        val parsed = style(style)
        val native = GLMapTrack()
        // Fresh Refs for the returned track: one for its current GLMapTrackData, null at first,
        // and an IntRef starting at 0.
        return AndroidMapTrack(TrackOwned(this, listOf(native), listOf(parsed)), Ref.ObjectRef(), Ref.IntRef(), native, parsed)
    }

    override fun addLineArrow(style: String): MapLineArrow {
        val parsed = style(style)
        val native = GLMapLineArrow(parsed)
        // The arrow stays hidden until a maneuver is set.
        return AndroidMapLineArrow(LineArrowOwned(this, listOf(native), listOf(parsed)).apply { isHidden = true }, native)
    }

    override fun addMarkers(geoJson: String, style: MarkerStyle): MapMarkers {
        // Only Point features count. Input with none throws here, which also keeps minOf and maxOf
        // below from failing on an empty list.
        val items = GLMapVectorObject.createFromGeoJSON(geoJson).filter { it.type == "Point" }.toTypedArray()
        if (items.isEmpty()) throw IllegalArgumentException("invalid_argument")
        val points = items.map { MapGeoPoint(it.point()) }
        // Minimum and maximum are taken separately on each axis: Prague (50.0755, 14.4378), Vienna
        // (48.2082, 16.3738) and Budapest (47.4979, 19.0402) give a minimum of (47.4979, 14.4378)
        // and a maximum of (50.0755, 19.0402).
        val bounds = GeoBounds(
            GeoPoint(points.minOf { it.lat }, points.minOf { it.lon }),
            GeoPoint(points.maxOf { it.lat }, points.maxOf { it.lon }),
        )
        val text = style(style.textStyle)
        val collection = GLMapMarkerStyleCollection()
        // One style per image, added in the order of style.images.
        style.images.forEach { collection.addStyle(bitmap(it)) }
        collection.setDataCallback(MarkersCallback(style, text))
        val layer = GLMapMarkerLayer(arrayOf<Any>(*items), collection, 24.0)
        return OwnedMapMarkers(ownedLayer(listOf(collection, text), listOf(layer)), bounds, layer, this, items, Ref.ObjectRef())
    }

    override fun addUserLocation(image: SvgImage): UserLocationMarker {
        val native = GLMapImage(bitmap(image))
        val parsed = style("{fill-color: #3F8FFF40; stroke-color: #3F8FFFFF;}")
        val circle = GLMapVectorLayer()
        // 64 vertices, one every PI/32 radians (5.625°), on a circle of radius 2048 internal units
        // around the origin. The tests expect the circle's scale to be
        // convertMetersToInternal(accuracy) / 2048, so 2048 acts as the unit radius.
        val points = List(64) { MapPoint(2048 * cos(it * PI / 32), 2048 * sin(it * PI / 32)) }
        circle.setVectorObjects(arrayOf(GLMapVectorObject("Polygon", points)), parsed)
        val owned = UserLocationOwned(this, listOf(native, circle), listOf(parsed)).apply { isHidden = true }
        return AndroidUserLocationMarker(owned, this, Ref.BooleanRef().apply { element = true }, native, circle)
    }

    override fun addVectorLayer(): VectorLayer {
        // Vector layers go straight onto the renderer, outside registered; the returned
        // VectorLayer keeps this controller and its index into layers and updates.
        layers += GLMapVectorLayer().also(renderer::add)
        updates += 0
        return VectorLayer(this, layers.lastIndex)
    }

    /**
     * Bumps the layer's serial before suspending, then parses the GeoJSON and the style on
     * Dispatchers.Default, where any exception becomes null. Back on Main the outcome is chosen in
     * order: Cancelled after dispose, Superseded if a later call has bumped the serial, Failed if
     * parsing threw, and otherwise Ready with the objects applied. For example, calls A and B get
     * serials 1 and 2; A then sees 2, not 1, and returns Superseded even though its parse
     * succeeded.
     */
    override suspend fun update(layer: VectorLayer, geoJson: String, style: String): UpdateResult {
        // A layer that belongs to another controller is refused with IllegalArgumentException
        // before anything changes.
        require(layer.owner === this) { "invalid_argument" }
        val serial = ++updates[layer.id]
        val parsed = withContext(Dispatchers.Default) {
            runCatching { GLMapVectorObject.createFromGeoJSON(geoJson) to style(style) }.getOrNull()
        }
        return withContext(Dispatchers.Main) {
            when {
                disposed -> UpdateResult.Cancelled
                updates[layer.id] != serial -> UpdateResult.Superseded
                parsed == null -> UpdateResult.Failed
                else -> UpdateResult.Ready.also { layers[layer.id].setVectorObjects(parsed.first, parsed.second) }
            }
        }
    }

    override fun setTiles(urlTemplates: List<String>) {
        // Downloaded tiles are stored under the app's cache directory, in tiles.
        val storage = GLMapStorageFile(File(context.cacheDir, "tiles"))
        renderer.setTileSources(arrayOf(TemplateRasterTileSource(storage, urlTemplates)))
    }

    companion object {
        /** next becomes the track's data; the data it replaces is disposed. */
        fun addTrackReplace(
            native: GLMapTrack,
            parsed: GLMapVectorStyle,
            data: Ref.ObjectRef<GLMapTrackData?>,
            owned: Owned,
            next: GLMapTrackData,
        ) {
            // next is set on the native track before the old data is disposed, so the track never
            // refers to disposed data; when data is empty, nothing is disposed.
            native.setData(next, parsed)
            data.element?.dispose()
            data.element = next
        }
    }
}
