/*
 * Builds the ordered entries an ad type may use. It numbers the configured waterfall's definitions
 * by index and inserts a real-time-bidding entry from the current auction when both a bid and an
 * RTB definition exist. Each entry then goes through the policy service, and for ad types that
 * cache only entries with a cache are kept. The result records whether a bid was merged and, when
 * policy left nothing, a reason. mergeEntries always wraps the result as a success.
 */
package com.brirarix.libs.ads.core.domain.waterfalls

import com.brirarix.libs.ads.core.domain.AdType
import com.brirarix.libs.ads.core.domain.Waterfall
import com.brirarix.libs.ads.core.domain.WaterfallsRepo
import com.brirarix.libs.ads.core.domain.analytics.DisplayFailedReason
import com.brirarix.libs.ads.core.domain.auctions.Auction
import com.brirarix.libs.ads.core.domain.auctions.GetAuction
import com.brirarix.libs.ads.core.domain.configuration.AdsConfig
import com.brirarix.libs.ads.core.domain.policies.PolicyComplianceService
import com.brirarix.libs.ads.core.domain.policies.ShowAdPolicyReject
import com.brirarix.libs.ads.core.domain.policies.ShowAdPolicySuccess
import com.brirarix.libs.ads.core.infrastructure.json.GsonProvider

class MergeWaterfallService(
    private val waterfalls: WaterfallsRepo,
    private val policyComplianceService: PolicyComplianceService,
    private val adsConfig: AdsConfig,
    private val getAuction: GetAuction
) {

    fun mergeEntries(
        adType: AdType
    ): MergeWaterfallResult = MergeWaterfallResultSuccess(
        waterfalls
            .getWaterfallFor(adType)
            .toMergedCachedEntries(getAuction(adType))
    )

    private fun Waterfall.toMergedCachedEntries(auction: Auction?): MergedCachedEntries {
        val position = this.definitions.mapIndexed { index, entry -> MergedEntry(index, entry) }
            .toMutableList()
        // Banners use the live bid and the banner RTB definition, while every other ad type uses
        // the cached bid and the cache definition.
        val bid = when (adType) {
            AdType.BANNER -> auction?.getBid()
            else -> auction?.getCachedBid()
        }

        val cacheRtbWaterfallDefinition = when (adType) {
            AdType.BANNER -> auction?.getBannerRtbWaterfallDefinition()
            else -> auction?.getCacheWaterfallDefinition()
        }

        // Both the bid and the definition must be present; otherwise the waterfall is used
        // unchanged and hasBid is false.
        if (bid != null && cacheRtbWaterfallDefinition != null) {
            val rtbMergedEntry = MergedEntry(bid.waterfallPosition, cacheRtbWaterfallDefinition)
            // The insertion index is the bid position clamped to the definition count: with 3
            // definitions, position 1 inserts at index 1 and position 5 appends at index 3. Later
            // entries keep their original indices, so positionOnOriginalWaterfall is not the list
            // index.
            position.add(minNullable(bid.waterfallPosition, this.definitions.size), rtbMergedEntry)
        }
        // The reason reflects only policy rejections, so a list emptied by the cache filter below
        // still carries a null reason.
        val (filteredByPolicy, reason) = position.applyPolicies(this.adType)
        // Ad types that do not cache keep every approved entry, and caching ones drop entries
        // without a cache.
        val onlyWithCache = filteredByPolicy.filter { it.hasCache() || !(this.adType.shouldCache()) }
        return MergedCachedEntries(onlyWithCache, this, hasBid = bid != null && cacheRtbWaterfallDefinition != null, reasonForEmpty = reason)
    }

    /**
     * lhs wins only when it is non-null and strictly below rhs: (2,3) gives 2, (3,3) gives 3,
     * (null,3) gives 3.
     */
    private fun minNullable(lhs: Int?, rhs: Int): Int = if (lhs == null || lhs >= rhs) {
        rhs
    } else {
        lhs
    }

    /**
     * Asks the policy service about each entry using the ad type and the entry's RTB flag, and
     * keeps the approved entries in their input order.
     */
    private fun List<MergedEntry>.applyPolicies(adType: AdType): Pair<List<MergedEntry>, DisplayFailedReason?> {
        val result = mutableListOf<MergedEntry>()
        val rejectionReasons = mutableListOf<DisplayFailedReason>()

        // An empty list never reaches the policy service. Its reason depends only on whether RTB
        // is enabled in the config.
        if (this.isEmpty()) {
            return result to if (adsConfig.isRtbEnabled) DisplayFailedReason.NO_AD_AVAILABLE
            else DisplayFailedReason.EMPTY_WATERFALL
        }

        this.forEach {
            when (val policy = policyComplianceService.shouldShowAd(
                adType,
                it.originalWaterfallEntry.isRealTimeBidding
            )) {
                is ShowAdPolicySuccess -> {
                    result.add(it)
                }
                is ShowAdPolicyReject -> {
                    rejectionReasons.add(policy.displayFailedReason)
                }
            }
        }

        // Any approved entry clears the reason.
        val resultReason = if (result.isNotEmpty()) {
            null
        } else {
            // When nothing passes, the first rejected entry's reason stands for the whole list.
            rejectionReasons.firstOrNull()
        }

        return result to resultReason
    }
}

/**
 * Serialises providers with the shared Gson instance as a JSON array of objects keyed providerId,
 * placementId and providerType, in list order.
 */
internal fun List<CachedProvider>.toTrackingValue(): String {
    val trackingProviders = this.map {
        mapOf(
            "providerId" to it.providerId,
            "placementId" to it.placementId,
            "providerType" to it.providerType.toTrackingValue()
        )
    }
    return GsonProvider.gsonInstance.toJson(trackingProviders)
}
