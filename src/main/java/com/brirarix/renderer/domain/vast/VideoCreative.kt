/*
 * Holds a playable video ad: media URL, duration and optional skip offset in whole seconds, plus
 * tracking, impression and click data.
 */
package com.brirarix.renderer.domain.vast

import com.brirarix.renderer.domain.vast.model.ClickTracking
import com.brirarix.renderer.domain.vast.model.Impression
import com.brirarix.renderer.domain.vast.model.Tracking
import com.brirarix.renderer.domain.vast.model.VideoClicks

internal data class VideoCreative(
        val url: String,
        val duration: Int,
        val skipOffset: Int? = null,
        val tracking: List<Tracking>? = null,
        val impression: Impression? = null,
        val videoClicks: VideoClicks? = null
) {
    /**
     * Both are derived once at construction and are null when videoClicks or its field is absent.
     */
    val videoClick: String? = videoClicks?.clickThrough?.value
    val videoClickTracking: List<ClickTracking>? = videoClicks?.clickTracking
}
