/*
 * Robolectric tests for the Android map layer. Host composes GLMap, plus optional extra content,
 * in a ComponentActivity and collects every controller that onReady delivers. Each test then calls
 * the controller and reads back the native drawables through native(), which requires exactly one
 * drawable of the type asked for. The shadow main looper runs only inside idle and oneSecondLater,
 * so animations and Dispatchers.Main coroutines advance only there. The README example at the end
 * runs as a test of its own.
 */
package globus.glmap

import android.Manifest
import android.graphics.Rect
import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import android.os.Looper
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import globus.glmap.core.*
import java.time.Duration
import kotlinx.coroutines.*
import kotlinx.coroutines.flow.toList
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Runs every task now due on the paused main looper; Compose effects and Dispatchers.Main
 * coroutines only advance when this or oneSecondLater is called.
 */
fun idle() = shadowOf(Looper.getMainLooper()).idle()

/**
 * Moves the looper clock on by one second and runs whatever comes due, which is enough for the
 * one-second animations below.
 */
fun oneSecondLater() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

val prague = GeoPoint(50.0755, 14.4378)
val vienna = GeoPoint(48.2082, 16.3738)
val budapest = GeoPoint(47.4979, 19.0402)

/** A ComponentActivity under Robolectric whose content is [extra] and GLMap. */
class Host(fixture: Boolean = false, extra: @Composable () -> Unit = {}) {
    // setup drives the activity through create, start and resume, so it can take content at once.
    val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()!!
    val ready = mutableListOf<MapController>()
    var taps = 0

    init {
        activity.setContent {
            extra()
            GLMap(onReady = { ready += it }, onTap = { taps++ }, fixture = fixture)
        }
        // Lets the composition run so that onReady has fired before the constructor returns.
        idle()
    }

    // single() fails the test unless exactly one controller was delivered.
    internal val controller get() = ready.single() as AndroidMapController
}

/**
 * Fails unless the renderer holds exactly one drawable of type T, so a test removes one marker
 * layer before adding another.
 */
internal inline fun <reified T> AndroidMapController.native() = renderer.drawables.filterIsInstance<T>().single()

@RunWith(RobolectricTestRunner::class)
class GLMapTest {
    // JUnit builds a new instance for each test, so every test gets its own activity and
    // controller.
    private val host = Host()
    private val controller = host.controller
    private val style = "{width: 3pt;}"
    private val images = listOf(SvgImage("a.svg"), SvgImage("b.svg"))

    @Test
    fun deliversControllerOnceCallsOnTapAndDisposesOnLeave() {
        controller.map.performClick()
        // Replacing the content takes GLMap out of the composition, which must dispose the
        // controller.
        host.activity.setContent {}
        idle()
        assertEquals(1 to 1, host.ready.size to host.taps)
        assertTrue(controller.disposed)

        val ready = mutableListOf<MapController>()
        host.activity.setContent { GLMap(onReady = { ready += it }) }
        // The view is removed before any idle, so GLMap never reaches onReady and the list stays
        // empty.
        host.activity.findViewById<ViewGroup>(android.R.id.content)!!.removeAllViews()
        idle()
        assertEquals(emptyList<MapController>(), ready)
    }

    @Test
    fun stateReturnsTheCamera() {
        val camera = Camera(49.0, 16.0, 5.0, 30.0, 10.0)
        controller.move(camera)
        // The scale is read back from the renderer, because a Camera does not set it.
        assertEquals(MapState(49.0, 16.0, 5.0, controller.renderer.mapScale, 30.0, 10.0, 0.5, 0.5), controller.state())
        assertEquals(camera, controller.state().camera())
    }

    @Test
    fun imageMovesHidesAndRefusesUseAfterRemove() {
        val image = controller.addImage(SvgImage("a.svg"), prague)
        val native = controller.native<GLMapImage>()
        assertEquals(mapPoint(prague) to 1.0, native.position to native.scale)
        image.position = vienna
        image.scale = 2.0
        image.hidden = true
        assertEquals(Triple(mapPoint(vienna), 2.0, true), Triple(native.position, native.scale, native.hidden))
        image.remove()
        assertThrows(IllegalStateException::class.java) { image.position = prague }
    }

    @Test
    fun animatedPositionLandsAfterTheDurationUnlessCancelled() {
        val image = controller.addImage(SvgImage("a.svg"), prague)
        val native = controller.native<GLMapImage>()
        // Inside animate the native position keeps its old value until a second of looper time has
        // passed.
        controller.animate(1.0) { image.position = vienna }
        assertEquals(mapPoint(prague), native.position)
        oneSecondLater()
        assertEquals(mapPoint(vienna), native.position)
        // After a cancel the native image stays at Vienna, but the wrapper reports Prague, the
        // position it was last given.
        controller.animate(1.0) { image.position = prague }.cancel()
        oneSecondLater()
        assertEquals(mapPoint(vienna) to prague, native.position to image.position)
    }

    @Test
    fun imageGroupDrawsPinsAndRefusesAVariantOutOfRange() {
        val group = controller.addImageGroup(listOf(SvgImage("a.svg"), SvgImage("b.svg", scale = 2.0)))
        group.setPins(listOf(Pin(prague, 1), Pin(vienna, 0)))
        val native = controller.native<GLMapImageGroup>()
        val drawn = listOf(mapPoint(prague) to 1, mapPoint(vienna) to 0)
        assertEquals(drawn, native.images)
        // Offsets of 16 and 32 on x, for variant scales 1 and 2.
        assertEquals(listOf(MapPoint(16.0, 0.0), MapPoint(32.0, 0.0)), native.variants.map { it.second })
        // Variant 2 is out of range when there are only two variants; the pins drawn before must
        // stay unchanged.
        assertThrows(IllegalArgumentException::class.java) { group.setPins(listOf(Pin(prague, 0), Pin(vienna, 2))) }
        assertEquals(drawn, native.images)
    }

    // Builds a FeatureCollection of Point features named n0, n1 and so on, longitude first; no
    // points give an empty features array.
    private fun geoJson(vararg points: GeoPoint) = points.withIndex().joinToString(",", """{"features":[""", "]}") { (i, p) ->
        """{"properties":{"name":"n$i"},"geometry":{"type":"Point","coordinates":[${p.longitude},${p.latitude}]}}"""
    }

    private fun List<GLMapTrackPoint>.geo() = map { GeoPoint(it.lat, it.lon) }

    @Test
    fun balloonShowsTextWithInsetsAndRefusesUseAfterRemove() {
        val balloon = controller.addBalloon(style)
        val native = controller.native<GLMapBalloon>()
        assertTrue(native.hidden)
        balloon.show(prague, "Prague")
        val inset = { dp: Int -> controller.balloonDp(dp) }
        // Insets of 12 dp left and right and 8 dp top and bottom, converted to pixels.
        assertEquals(listOf("Prague", style, Rect(inset(12), inset(8), inset(12), inset(8)), mapPoint(prague), false),
            listOf(native.text, native.style!!.text, native.insets, native.position, native.hidden))
        balloon.remove()
        assertThrows(IllegalStateException::class.java) { balloon.show(vienna, "Vienna") }
        // "no block" contains no {...} block, so no style can be created from it.
        assertThrows(IllegalArgumentException::class.java) { controller.addBalloon("no block") }
    }

    @Test
    fun trackAppendsInSegmentsTakesRoutesAndProgress() {
        val track = controller.addTrack(style)
        val native = controller.native<GLMapTrack>()
        // Only the low 32 bits of the colour are kept, so 0x1FF0000FF is drawn as 0xFF0000FF.
        track.append(prague, 0x1FF0000FFL)
        track.append(vienna, 0xFF00FF00)
        track.append(budapest, 0xFFFF0000)
        assertEquals(listOf(prague, vienna, budapest), native.data!!.points.geo())
        assertEquals(listOf(0xFF0000FF, 0xFF00FF00, 0xFFFF0000).map { it.toInt() }, native.data!!.points.map { it.color })
        fun segments() = native.data!!.points.withIndex().filter { it.value.newSegment }.map { it.index }
        repeat(98) { track.append(prague, 0) }
        // 3 + 98 = 101 appends, and the 101st, at index 100, opens a new segment.
        assertEquals(listOf(100), segments())
        track.setRoute(TrackSource(listOf(prague, vienna)), 0xFF123456)
        assertEquals(listOf(prague, vienna), native.data!!.points.geo())
        repeat(101) { track.append(budapest, 0) }
        // After a two-point route, the 101st append again opens a segment, now at index 102, so
        // the count restarts with setRoute.
        assertEquals(listOf(102), segments())
        track.progress = 1.5
        track.progressColor = 0xFF00FF00
        assertEquals(1.5 to 0xFF00FF00.toInt(), native.progress to native.progressArgb)
    }

    @Test
    fun lineArrowShowsTheManeuver() {
        val arrow = controller.addLineArrow(style)
        val native = controller.native<GLMapLineArrow>()
        assertTrue(native.hidden)
        arrow.setManeuver(LineSource(listOf(prague, vienna, budapest), 1))
        // The arrow gets the line and the maneuver's index as given, and is shown.
        assertEquals(Triple(listOf(prague, vienna, budapest), 1, false), Triple(native.line.geo(), native.index, native.hidden))
    }

    @Test
    fun fixtureShowsCameraMarkerAndTrack() {
        val fixture = Host(fixture = true).controller
        // The camera, marker and track come from fixtureJson, so these values must match it.
        assertEquals(Camera(49.0, 16.0, 5.0), fixture.state().camera())
        assertEquals(mapPoint(prague), fixture.native<GLMapImage>().position)
        assertEquals(listOf(prague, vienna, budapest), fixture.native<GLMapTrack>().data!!.points.geo())
    }

    @Test
    fun markersGetStyleNameAndBounds() {
        controller.move(Camera(49.0, 16.0, 5.0))
        val markers = controller.addMarkers(geoJson(prague, vienna, budapest), MarkerStyle(images, "{}", "name"))
        // Every marker gets style 0 and takes its text from the name property.
        assertEquals(listOf(0 to "n0", 0 to "n1", 0 to "n2"), controller.native<GLMapMarkerLayer>().markers.map { it.style to it.text })
        val (min, max) = markers.bounds!!
        assertArrayEquals(doubleArrayOf(47.4979, 14.4378, 50.0755, 19.0402), doubleArrayOf(min.latitude, min.longitude, max.latitude, max.longitude), 1e-9)
        markers.remove()
        controller.addMarkers(geoJson(prague), MarkerStyle(images, "{}"))
        // With no text key, a marker has no text.
        assertNull(controller.native<GLMapMarkerLayer>().markers.single().text)
        // A collection with no points is refused.
        assertThrows(IllegalArgumentException::class.java) { controller.addMarkers(geoJson(), MarkerStyle(images, "{}")) }
    }

    @Test
    fun markersAtOnePointUniteWithClampedStyle() {
        val markers = controller.addMarkers(geoJson(prague, prague), MarkerStyle(images, "{}", "name") { it + 3 })
        // Two markers at the same point unite into one entry; the style from the function, input
        // plus 3, must come out clamped to the range of the two images.
        assertEquals(listOf(GLMapMarkerData(2, 1, "2")), controller.native<GLMapMarkerLayer>().markers)
        markers.remove()
        controller.addMarkers(geoJson(prague, prague), MarkerStyle(images, "{}", "name"))
        assertEquals(listOf(GLMapMarkerData(2)), controller.native<GLMapMarkerLayer>().markers)
    }

    @Test
    fun pickTakesTheLowestIndexAndSelectHandsTheLayerOldAndNew() {
        val markers = controller.addMarkers(geoJson(prague, vienna, vienna), MarkerStyle(images, "{}"))
        controller.move(Camera(vienna.latitude, vienna.longitude, 5.0))
        val center = MapTap(controller.map.width / 2.0, controller.map.height / 2.0)
        // Markers 1 and 2 both sit at the tap; pick returns the lower index, and nothing is found
        // 100 px away.
        assertEquals(1, markers.pick(center))
        assertNull(markers.pick(MapTap(center.x + 100, center.y)))
        val layer = controller.native<GLMapMarkerLayer>()
        val objects = layer.objects
        markers.select(0)
        // Selecting marker 0 leaves the layer without its first object; selecting 2 twice gives
        // objects[1] then objects[0].
        assertEquals(objects.drop(1), layer.objects)
        repeat(2) { markers.select(2) }
        assertEquals(listOf(objects[1], objects[0]), layer.objects)
        markers.remove()
        assertThrows(IllegalStateException::class.java) { markers.pick(center) }
    }

    /** Collects a composed source's fixes: answers its permission request, then gives the LocationManager a fix. */
    private fun collect(grant: Boolean): List<LocationFix> {
        lateinit var source: LocationSource
        val activity = Host(extra = { source = rememberLocationSource() }).activity
        val fixes = mutableListOf<LocationFix>()
        // The collector runs on Main, so it only moves on during the idle calls below.
        val job = CoroutineScope(Dispatchers.Main).launch { source.fixes().toList(fixes) }
        idle()
        // The source must have asked for exactly fine and coarse location, in that order.
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION), request.requestedPermissions.toList())
        if (grant) shadowOf(activity.application).grantPermissions(*request.requestedPermissions)
        // The grant results passed here do not decide anything: after the wait the source checks
        // checkSelfPermission again, and that follows grantPermissions above.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(2))
        idle()
        val manager = shadowOf(activity.getSystemService(LocationManager::class.java))
        manager.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = prague.latitude; longitude = prague.longitude; accuracy = 12f })
        idle()
        // A refusal closes the flow, so the job has completed; with a grant it is still
        // collecting.
        assertEquals(!grant, job.isCompleted)
        job.cancel()
        idle()
        // Cancelling runs awaitClose, which must take the listener off the LocationManager.
        assertEquals(emptyList<Any>(), manager.locationUpdateListeners)
        return fixes
    }

    @Test
    fun fixesFollowThePermissionRequest() {
        assertEquals(emptyList<LocationFix>(), collect(false))
        // An accuracy of 12f comes out as 12.0 metres.
        assertEquals(listOf(LocationFix(prague, 12.0)), collect(true))
    }

    @Test
    fun userLocationPlacesOnFirstFixAndAnimatesLater() {
        val marker = controller.addUserLocation(SvgImage("me.svg"))
        val image = controller.native<GLMapImage>()
        val circle = controller.native<GLMapVectorLayer>()
        assertTrue(image.hidden && circle.hidden)
        controller.animate(1.0) { marker.update(LocationFix(prague, 100.0)) }
        // The first update places the marker at once, even inside animate, and shows both the
        // image and the circle.
        assertEquals(listOf(mapPoint(prague), mapPoint(prague)), listOf(image.position, circle.position))
        assertEquals(controller.renderer.convertMetersToInternal(100.0) / 2048, circle.scale, 1e-9)
        assertFalse(image.hidden || circle.hidden)
        controller.animate(1.0) { marker.update(LocationFix(vienna, 50.0)) }
        // Later updates are animated: the circle stays at Prague until a second has passed.
        assertEquals(mapPoint(prague), circle.position)
        oneSecondLater()
        assertEquals(listOf(mapPoint(vienna), mapPoint(vienna)), listOf(image.position, circle.position))
    }

    @Test
    fun systemBackCallsOnBackWhileEnabled() {
        var enabled by mutableStateOf(true)
        var backs = 0
        val activity = Host(extra = { SystemBack(enabled) { backs++ } }).activity
        activity.onBackPressedDispatcher.onBackPressed()
        // The new value only reaches SystemBack after a recomposition, which is why idle runs
        // before the second back press.
        enabled = false
        idle()
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, backs)
    }

    private fun <T> Deferred<T>.result(): T {
        // Parsing happens on Dispatchers.Default threads, so the loop keeps running the main
        // looper and sleeping until the result arrives.
        while (!isCompleted) { idle(); Thread.sleep(5) }
        return getCompleted()
    }

    @Test
    fun vectorLayerUpdatesAreReadySupersededFailedOrCancelled() {
        val layer = controller.addVectorLayer()
        val native = controller.native<GLMapVectorLayer>()
        // update runs on Main, where the layer serials are compared.
        fun update(geoJson: String) = CoroutineScope(Dispatchers.Main).async { controller.update(layer, geoJson, "{width: 2;}") }
        assertEquals(UpdateResult.Ready, update(geoJson(prague, vienna)).result())
        assertEquals(2, native.objects.size)
        val first = update(geoJson(prague, vienna))
        // The second call is launched before the first finishes, so it bumps the serial and the
        // first call reports Superseded.
        val second = update(geoJson(budapest))
        assertEquals(UpdateResult.Superseded, first.result())
        assertEquals(UpdateResult.Ready, second.result())
        assertEquals(listOf(mapPoint(budapest)), native.objects.map { it.point() })
        assertEquals(UpdateResult.Failed, update("{not json").result())
        val other = Host().controller.addVectorLayer()
        // require throws before the first suspension, so runBlocking rethrows the error right
        // away.
        assertThrows(IllegalArgumentException::class.java) { runBlocking { controller.update(other, geoJson(prague), "{}") } }
        val running = update(geoJson(prague))
        // dispose runs while the parse is still pending, so the call ends as Cancelled rather than
        // Ready.
        controller.dispose()
        assertEquals(UpdateResult.Cancelled, running.result())
    }

    @Test
    fun tilesAlternateBetweenTemplates() {
        controller.setTiles(listOf("https://a.test/{z}/{x}/{y}.png", "https://b.test/{z}/{x}/{y}.png"))
        val source = controller.renderer.tileSources.single()
        // Tiles are expected to alternate between the two templates: these neighbouring x values
        // land on different hosts.
        assertEquals("https://b.test/5/3/4.png", source.urlForTilePos(3, 4, 5))
        assertEquals("https://a.test/5/2/4.png", source.urlForTilePos(2, 4, 5))
    }
}

/** The README's example, run under Robolectric by `mvn -q clean test -Dtest=Example`. */
class MapActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            GLMap(onReady = { map ->
                map.move(Camera(latitude = 50.0755, longitude = 14.4378, zoom = 12.0))
                map.addImage(SvgImage("marker.svg"), GeoPoint(50.0755, 14.4378))
                println("map ready: ${map.state()}")
            }, onTap = { println("map tapped") })
        }
    }
}

@RunWith(RobolectricTestRunner::class)
class Example {
    @Test
    fun run() {
        Robolectric.buildActivity(MapActivity::class.java).setup()
        // Lets the composition run so that onReady moves the camera, adds the marker and prints
        // the state.
        idle()
    }
}
