/*
 * A concurrent map of placements keyed by placement id, so each id holds at most one placement and
 * set replaces any earlier entry.
 */
package com.brirarix.libs.ads.adnets.unityads.features

import java.util.concurrent.ConcurrentHashMap

class PlacementRepository {
    /**
     * A live view of the map rather than a copy, so it reflects later puts and removals.
     */
    val values: Collection<Placement> get() = placementMap.values

    operator fun get(placementId: String) = placementMap[placementId]
    operator fun set(placementId: String, placement: Placement) {
        placementMap[placementId] = placement
    }

    operator fun contains(placementId: String) = placementMap.containsKey(placementId)
    fun remove(placementId: String) = placementMap.remove(placementId)

    private val placementMap = ConcurrentHashMap<String, Placement>()
}
