/*
 * Record of a placement id, its ad type and optional adId.
 */
package com.brirarix.libs.ads.adnets.unityads.features

import com.brirarix.libs.ads.core.domain.AdType

data class Placement(
    val placementId: String,
    val adType: AdType,
    val adId: String? = null
)
