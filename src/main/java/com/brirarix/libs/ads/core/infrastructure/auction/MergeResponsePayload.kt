package com.brirarix.libs.ads.core.infrastructure.auction

/**
 * The winning bid's ad: type is the media type ("mraid", "vast"...) and content the markup.
 */
class MergeResponsePayload(
    val type: String,
    val content: String
)
