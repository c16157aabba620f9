package globus.glmap

/**
 * An object drawn on the map. Toggle visibility with [hidden]; tear down with [remove].
 */
public abstract class MapDrawable {
    /** Whether the drawable is currently hidden. */
    public abstract var hidden: Boolean

    /** Remove from the map entirely. */
    public abstract fun remove()
}
