/*
 * Wraps a native map animation so the shared API can cancel it.
 */
package globus.glmap

internal class AndroidMapAnimation(
    private val native: GLMapAnimation,
) : MapAnimation() {
    override fun cancel() = native.cancel(false)
}
