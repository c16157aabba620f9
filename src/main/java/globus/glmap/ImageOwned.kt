package globus.glmap

/**
 * Unlike balloons, tracks and arrows, images pass no extra native objects.
 */
internal class ImageOwned(
    receiver: AndroidMapController,
    items: List<GLMapImage>,
) : AndroidMapController.Owned(receiver, items)
