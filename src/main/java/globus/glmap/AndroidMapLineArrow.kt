/*
 * Adapts a native line arrow. `setManeuver` copies a maneuver's line into the arrow and shows it.
 */
package globus.glmap

import globus.glmap.core.LineSource

internal class AndroidMapLineArrow(
    private val owned: LineArrowOwned,
    private val native: GLMapLineArrow,
) : MapLineArrow() {
    override var hidden: Boolean
        get() = owned.isHidden
        set(value) { owned.isHidden = value }

    override fun setManeuver(maneuver: LineSource) {
        owned.checkActive()
        val line = maneuver.lineData()
        // The line data is closed even if setLine throws; in that case the arrow stays hidden.
        try {
            native.setLine(line.native, line.index)
            owned.isHidden = false
        } finally { line.close() }
    }

    override fun remove() = owned.removeOwned()
}
