package globus.glmap

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView

/**
 * The map as a Compose view: hosts a [GLMapTextureView] and hands back a
 * [MapController] once the GL surface exists.
 */
@Composable
public actual fun GLMap(
    modifier: Modifier,
    onReady: (MapController) -> Unit,
    onTap: () -> Unit,
    fixture: Boolean,
) {
    val context = LocalContext.current
    // The factory runs only once, so its lambdas would keep the first onReady and onTap; reading
    // through these updated states makes later calls use the latest callbacks.
    val ready by rememberUpdatedState(onReady)
    val tap by rememberUpdatedState(onTap)

    // onRelease finds the controller through the view's tag set in the factory, so that tag must
    // keep holding the controller.
    AndroidView(
        modifier = modifier,
        factory = {
            val controller = AndroidMapController(context, fixture)
            controller.map.tag = controller                 // for onRelease disposal
            controller.onTap = { tap() }
            // Deliver the ready signal once the GL surface exists, posted to
            // the main thread, and only while the controller is still alive.
            controller.map.renderer.doWhenSurfaceCreated {
                Handler(Looper.getMainLooper()).post {
                    if (!controller.disposed) ready(controller)
                }
            }
            controller.map
        },
        onRelease = { (it.tag as AndroidMapController).dispose() },
    )
}
