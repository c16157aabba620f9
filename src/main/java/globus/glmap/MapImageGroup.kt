package globus.glmap

/**
 * A set of pins (position + variant index) drawn together. Re-issue [setPins]
 * to move / add / remove.
 */
public abstract class MapImageGroup : MapDrawable() {
    /**
     * Replaces the whole pin set, so pins left out of the list are removed.
     */
    public abstract fun setPins(pins: List<Pin>)
}
