/*
 * Declares the composable map, which gives its MapController to onReady; each platform supplies
 * the actual.
 */
package globus.glmap

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

@Composable
public expect fun GLMap(
    modifier: Modifier = Modifier,
    onReady: (MapController) -> Unit,
    onTap: () -> Unit = {},
    fixture: Boolean = false,
)
