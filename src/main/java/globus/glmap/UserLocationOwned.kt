package globus.glmap

/**
 * The marker image and the accuracy circle are registered under one owner.
 */
internal class UserLocationOwned(
    receiver: AndroidMapController,
    items: List<GLMapDrawable>,
    natives: List<GLNativeObject>,
) : AndroidMapController.Owned(receiver, items, natives)
