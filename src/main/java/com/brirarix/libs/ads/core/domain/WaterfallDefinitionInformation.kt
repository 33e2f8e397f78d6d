/*
 * Snapshots one definition together with its position, the waterfall's size, its tracking id and
 * its segment, so a single cache step carries its own context.
 */
package com.brirarix.libs.ads.core.domain

import com.brirarix.libs.ads.core.domain.configuration.Segment

data class WaterfallDefinitionInformation(
    val definition: WaterfallDefinition,
    val waterfallPosition: Int,
    val waterfallSize: Int,
    val trackingId: String?,
    val segment: Segment
) {
    companion object Factory {
        /**
         * Takes the position from Waterfall.indexOf, so a definition that is not in the waterfall
         * gets -1, and duplicates all get the index of the first match.
         */
        fun buildWith(
            waterfall: Waterfall,
            waterfallDefinition: WaterfallDefinition
        ): WaterfallDefinitionInformation =
            WaterfallDefinitionInformation(
                waterfallDefinition,
                waterfall.indexOf(waterfallDefinition),
                waterfall.size(),
                waterfall.trackingId,
                waterfall.segment
            )
    }
}
