package com.brirarix.libs.ads.core.domain.events

import com.brirarix.libs.ads.core.domain.Waterfall

/**
 * Where a view event comes from: the waterfall entry being shown and the opportunity it serves.
 */
data class ViewEventContext(
    val waterfall: Waterfall,
    val opportunityId: String,
    val providerId: String,
    val providerType: ProviderType,
    val placementId: String,
    val positionOnOriginalWaterfall: Int,
    val auctionId: String,
    val lastVisitedPosition: Int,
    val location: String,
    val cacheId: String,
    val auctionRoutineId: String?
)
