package globus.glmap

import globus.glmap.core.LineSource

/**
 * A maneuver arrow overlay built from a [LineSource].
 */
public abstract class MapLineArrow : MapDrawable() {
    /**
     * Sets the line the arrow is built from; call again to change it.
     */
    public abstract fun setManeuver(maneuver: LineSource)
}
