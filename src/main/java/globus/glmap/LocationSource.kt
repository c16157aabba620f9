package globus.glmap

import globus.glmap.core.LocationFix
import kotlinx.coroutines.flow.Flow

/**
 * A source of location fixes.
 */
public abstract class LocationSource {
    /**
     * Subclasses supply fixes as a Flow; callers receive them by collecting it.
     */
    public abstract fun fixes(): Flow<LocationFix>
}
