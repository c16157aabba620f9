/*
 * Turns GPS updates from the LocationManager into a cold flow of LocationFix values, and checks
 * for a location permission on every collection. When neither fine nor coarse location is granted,
 * it stores a fresh CompletableDeferred in permission, calls request, and suspends until some
 * other code completes that deferred. A request that nobody answers leaves the collector
 * suspended. Afterwards it checks again, and the flow ends with no values if both permissions are
 * still missing.
 */
package globus.glmap

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import globus.glmap.core.GeoPoint
import globus.glmap.core.LocationFix
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

/** Fixes from the LocationManager; without a location permission it asks for one through [request]. */
internal class AndroidLocationSource(private val context: Context) : LocationSource() {
    var request: () -> Unit = {}
    var permission: CompletableDeferred<Unit>? = null

    private fun granted() = listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        .any { context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }

    /**
     * Each collector registers its own listener on the main looper, asking for updates every 1000
     * ms with no minimum distance; awaitClose removes that listener once the collector cancels.
     */
    override fun fixes(): Flow<LocationFix> = callbackFlow {
        if (!granted()) {
            val wait = CompletableDeferred<Unit>()
            permission = wait
            request()
            wait.await()
            if (!granted()) {
                close()
                return@callbackFlow
            }
        }
        val manager = context.getSystemService(LocationManager::class.java)!!
        val listener = LocationListener {
            trySend(LocationFix(GeoPoint(it.latitude, it.longitude), it.accuracy.toDouble()))
        }
        manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000L, 0f, listener, Looper.getMainLooper())
        awaitClose { manager.removeUpdates(listener) }
    }
}
