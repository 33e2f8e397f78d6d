/*
 * Gathers what an auction request carries: ad type, app, user, device, per-provider data, session,
 * segment, tags and experiments.
 */
package com.brirarix.libs.ads.core.domain.auctions

import com.brirarix.libs.ads.core.domain.AdType
import com.brirarix.libs.ads.core.domain.session.SessionInfo

class BidRequestAuction(
    val adType: AdType,
    val appConfig: BidRequestAppConfig,
    val userData: BidRequestUserData,
    val deviceInfo: BidRequestDeviceInfo,
    val providersData: List<BidRequestProviderData>,
    val session: SessionInfo,
    val testModeActive: Boolean,
    val segmentId: String,
    val failingProviders: Set<String> = emptySet(),
    @Suppress("unused")
    val customSegmentationTags: Set<String>,
    val experiments: Map<String, Any>
)
