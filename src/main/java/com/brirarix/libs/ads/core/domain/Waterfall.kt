/*
 * Holds an ordered list of ad definitions for one ad type and segment, plus an optional tracking
 * id.
 */
package com.brirarix.libs.ads.core.domain

import com.brirarix.libs.ads.core.domain.configuration.Segment

open class Waterfall(
    val trackingId: String?,
    val adType: AdType,
    val definitions: List<WaterfallDefinition>,
    val segment: Segment
) {

    /**
     * Relies on equals, so it returns -1 for an absent entry and the first index when an entry
     * appears more than once.
     */
    fun indexOf(waterfallDefinition: WaterfallDefinition): Int =
        definitions.indexOf(waterfallDefinition)

    fun isEmpty(): Boolean = definitions.isEmpty()

    fun size(): Int = definitions.size
}
