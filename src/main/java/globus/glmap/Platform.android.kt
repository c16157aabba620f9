/*
 * Android versions of the platform hooks: a location source that can ask for fine and coarse
 * location permission through a launcher, and a system back handler that hands off to BackHandler.
 */
package globus.glmap

import android.Manifest
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext

@Composable
actual fun rememberLocationSource(): LocationSource {
    val context = LocalContext.current.applicationContext
    val source = remember {
        AndroidLocationSource(context)
    }

    val launcher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestMultiplePermissions(),
    ) {
        // Runs whichever permissions the user granted or denied, so anything waiting on the
        // source's permission is released either way; it does nothing if that is null.
        source.permission?.complete(Unit)
    }
    val request = remember(launcher) {
        {
            launcher.launch(
                arrayOf(
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                ),
            )
        }
    }
    // Reassigned on each recomposition so the remembered source always holds the lambda bound to
    // the current launcher.
    source.request = request
    return source
}

@Composable
actual fun SystemBack(enabled: Boolean, onBack: () -> Unit) {
    BackHandler(enabled, onBack)
}
