package globus.glmap

import globus.glmap.core.LocationFix

/** Marker drawn at the user's location; [update] receives each new fix. */
abstract class UserLocationMarker : MapDrawable() {
    abstract fun update(fix: LocationFix)
}
