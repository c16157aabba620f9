/*
 * Ties location drawables and native objects to controller ownership.
 */
package globus.glmap

internal class UserLocationOwned(
    controller: AndroidMapController,
    items: List<GLMapDrawable>,
    natives: List<GLNativeObject>,
) : AndroidMapController.Owned(controller, items, natives)
