package globus.glmap

import kotlinx.serialization.Serializable

/** Outcome of a map data update. */
@Serializable
enum class UpdateResult { Ready, Superseded, Cancelled, Failed }
