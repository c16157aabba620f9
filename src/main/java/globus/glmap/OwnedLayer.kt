package globus.glmap

// Owned is an inner class, so it is created with this controller as its outer instance.
internal fun AndroidMapController.ownedLayer(
    keep: List<GLNativeObject>,
    layers: List<GLMapMarkerLayer>,
): AndroidMapController.Owned = object : AndroidMapController.Owned(layers, keep) {}
