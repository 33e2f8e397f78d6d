/*
 * Groups a banner with its placement, location, payload, media type and bid id as one value.
 */
package com.brirarix.libs.ads.core.domain.auctions

import com.brirarix.libs.ads.core.domain.banner.Banner

data class BannerShowBidParams(
    val banner: Banner,
    val placementId: String,
    val location: String,
    val payload: String,
    val mediaType: String,
    val bidId: String
)
