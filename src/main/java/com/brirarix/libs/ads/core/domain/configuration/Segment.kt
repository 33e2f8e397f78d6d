/*
 * Pairs a segment id with a set of tags; tagAsJson serializes the tags again with the shared Gson
 * instance on each read.
 */
package com.brirarix.libs.ads.core.domain.configuration

import com.brirarix.libs.ads.core.infrastructure.json.GsonProvider

data class Segment(
    val id: String,
    val tags: Set<String>
) {
    val tagAsJson: String
        get() = GsonProvider.gsonInstance.toJson(tags)

    companion object {
        fun emptySegment(): Segment {
            return Segment("", setOf())
        }
    }
}
