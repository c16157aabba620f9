package globus.glmap

// Owned is a nested class: this controller is passed to it first.
internal fun AndroidMapController.ownedLayer(
    keep: List<GLNativeObject>,
    layers: List<GLMapMarkerLayer>,
): AndroidMapController.Owned = object : AndroidMapController.Owned(this, layers, keep) {}
