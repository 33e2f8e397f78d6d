/*
 * Pairs a video creative with an optional companion; the video URL serves as the id.
 */
package com.brirarix.renderer.domain.vast

internal data class VastViewModel(
        val videoCreative: VideoCreative,
        val companionCreative: CompanionCreative?
) {
    val id: String = videoCreative.url
}
