package globus.glmap

/**
 * Track items and their native objects, registered with the controller together.
 */
internal class TrackOwned(
    receiver: AndroidMapController,
    items: List<GLMapTrack>,
    natives: List<GLNativeObject>,
) : AndroidMapController.Owned(receiver, items, natives)
