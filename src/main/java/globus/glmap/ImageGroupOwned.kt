/*
 * Ties image groups to the controller's ownership tracking.
 */
package globus.glmap

internal class ImageGroupOwned(
    controller: AndroidMapController,
    items: List<GLMapImageGroup>,
) : AndroidMapController.Owned(controller, items)
