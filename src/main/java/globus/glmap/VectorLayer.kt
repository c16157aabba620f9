package globus.glmap

/** A vector layer on a [MapController], identified by its id. */
class VectorLayer internal constructor(
    internal val owner: MapController,
    internal val id: Int,
)
