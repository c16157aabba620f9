/*
 * Composable hooks every platform implements: a location source, and system back handling.
 */
package globus.glmap

import androidx.compose.runtime.Composable

@Composable
expect fun rememberLocationSource(): LocationSource

@Composable
expect fun SystemBack(enabled: Boolean = true, onBack: () -> Unit)
