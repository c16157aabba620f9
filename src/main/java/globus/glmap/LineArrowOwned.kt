/*
 * Ties line arrows and their native objects to controller ownership.
 */
package globus.glmap

internal class LineArrowOwned(
    controller: AndroidMapController,
    items: List<GLMapLineArrow>,
    natives: List<GLNativeObject>,
) : AndroidMapController.Owned(controller, items, natives)
