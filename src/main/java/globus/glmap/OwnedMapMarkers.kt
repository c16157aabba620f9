/*
 * Exposes a native marker layer, held through an Owned handle, as indexed items. Taps are mapped
 * to item indices, and one selected index is kept in a shared reference.
 */
package globus.glmap

import globus.glmap.core.GeoBounds
import globus.glmap.core.MapTap
import kotlin.jvm.internal.Ref

internal class OwnedMapMarkers(
    private val owned: AndroidMapController.Owned,
    override val bounds: GeoBounds,
    private val nativeLayer: GLMapMarkerLayer,
    private val controller: AndroidMapController,
    private val items: Array<GLMapVectorObject>,
    private val selected: Ref.ObjectRef<Int?>,
) : MapMarkers() {

    override var hidden: Boolean by owned::isHidden

    override fun pick(
        tap: MapTap,
        distance: Double,
    ): Int? {
        owned.checkActive()
        val hits = nativeLayer.objectsNearPoint(
            controller.renderer,
            controller.internal(tap),
            distance,
        ) ?: return null
        // Returns the first item in array order that appears in the hits, not necessarily the
        // nearest one.
        val index = items.indexOfFirst { it in hits }
        return if (index >= 0) index else null
    }

    override fun select(index: Int?) {
        owned.checkActive()
        // Selecting the already-selected index returns early, so no native modify call is made.
        if (index == selected.element) return
        val old = selected.element
        // The old and new selections are passed as separate arguments; either is null when absent.
        nativeLayer.modify(
            old?.let { arrayOf<Any>(items[it]) },
            index?.let { setOf<GLMapVectorObject>(items[it]) },
            true,
            null,
        )
        selected.element = index
    }

    override fun remove() = owned.removeOwned()
}
