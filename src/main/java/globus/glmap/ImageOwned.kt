/*
 * Ties single map images to the controller's ownership tracking.
 */
package globus.glmap

internal class ImageOwned(
    controller: AndroidMapController,
    items: List<GLMapImage>,
) : AndroidMapController.Owned(controller, items)
