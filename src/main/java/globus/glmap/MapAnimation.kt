package globus.glmap

/**
 * A cancellable handle for a running map animation.
 */
public abstract class MapAnimation {
    /**
     * Stops this animation; subclasses decide what repeated or late calls do.
     */
    public abstract fun cancel()
}
