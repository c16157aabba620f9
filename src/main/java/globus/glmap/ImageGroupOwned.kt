package globus.glmap

/**
 * Image groups, like images, pass no extra native objects.
 */
internal class ImageGroupOwned(
    receiver: AndroidMapController,
    items: List<GLMapImageGroup>,
) : AndroidMapController.Owned(receiver, items)
