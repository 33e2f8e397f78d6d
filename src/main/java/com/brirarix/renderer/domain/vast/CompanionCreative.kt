/*
 * Holds a companion ad's image URL and tracking events, and flattens the click-through and
 * click-tracking wrappers into plain strings.
 */
package com.brirarix.renderer.domain.vast

import com.brirarix.renderer.domain.vast.model.CompanionClickThrough
import com.brirarix.renderer.domain.vast.model.CompanionClickTracking
import com.brirarix.renderer.domain.vast.model.Tracking

internal data class CompanionCreative(
        val url: String,
        val tracking: List<Tracking>? = null,
        val clickThrough: CompanionClickThrough? = null,
        val clickTracking: CompanionClickTracking? = null

) {
    /**
     * Both are set once at construction and are null when the wrapper or its value is null.
     */
    val companionClick: String? = clickThrough?.value
    val companionClickTracking: String? = clickTracking?.value

}
