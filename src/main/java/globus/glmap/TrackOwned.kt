/*
 * Ties tracks and their native objects to controller ownership.
 */
package globus.glmap

internal class TrackOwned(
    controller: AndroidMapController,
    items: List<GLMapTrack>,
    natives: List<GLNativeObject>,
) : AndroidMapController.Owned(controller, items, natives)
