/*
 * Ties balloons and their native objects to controller ownership.
 */
package globus.glmap

internal class BalloonOwned(
    controller: AndroidMapController,
    items: List<GLMapBalloon>,
    natives: List<GLNativeObject>,
) : AndroidMapController.Owned(controller, items, natives)
