/*
 * Checks how MergeWaterfallService merges a waterfall with the host's ad policies before a show.
 * For interstitial and rewarded shows only cached entries survive, while banners keep every entry.
 * When policies reject a type, the result is empty and records why. Each surviving entry keeps its
 * original index, and the repository always returns the same two-entry waterfall.
 */
package com.brirarix.libs.ads.core.domain.waterfalls

import com.brirarix.libs.ads.core.domain.*
import com.brirarix.libs.ads.core.domain.analytics.DisplayFailedReason
import com.brirarix.libs.ads.core.domain.auctions.GetAuction
import com.brirarix.libs.ads.core.domain.auctions.repository.AuctionRepository
import com.brirarix.libs.ads.core.domain.configuration.AdsConfig
import com.brirarix.libs.ads.core.domain.configuration.Segment
import com.brirarix.libs.ads.core.domain.policies.*
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Merging a waterfall with the host's ad policies before a show.
 */
@RunWith(RobolectricTestRunner::class)
class MergeWaterfallServiceTest {

    private val cached = FakeProvider("cached").apply { this.cached = true }
    private val empty = FakeProvider("empty")
    private val policies = AdPoliciesRepository()
    private val consent = consentFor(listOf(cached, empty))
    /**
     * Entries come in the order empty then cached, so the cached provider sits at index 1 of the
     * original waterfall.
     */
    private val repo = object : WaterfallsRepo {
        override fun getWaterfallFor(adType: AdType) = Waterfall(
            "wf", adType,
            listOf(empty, cached).map { ClassicWaterfallDefinition(it.providerId, adType, "p-${it.providerId}", it, consent, 1000) },
            Segment.emptySegment()
        )
    }
    private val service = MergeWaterfallService(
        repo, PolicyComplianceService(policies), AdsConfig.disabledConfig(), GetAuction(AuctionRepository())
    )

    /**
     * The cast throws if the merge did not succeed, which fails the test. Callers therefore read
     * entries only from a success.
     */
    private fun merge(adType: AdType) = (service.mergeEntries(adType) as MergeWaterfallResultSuccess).waterfallEntries

    /**
     * Rejects interstitials only; every other type passes. This lets one test show that the
     * rejection does not spread to rewarded video.
     */
    private fun rejecting(reason: DisplayFailedReason) = object : ShowAdPolicy {
        override fun shouldShowAd(adType: AdType, isRTBProvider: Boolean) =
            if (adType == AdType.INTERSTITIAL) ShowAdPolicyReject(reason) else ShowAdPolicySuccess()
    }

    @Test
    fun `fullscreen shows keep only cached entries, banners keep all`() {
        val interstitial = merge(AdType.INTERSTITIAL)
        // Position 1 is the cached entry's index in the original list, not in the merged one.
        assertEquals(listOf("cached" to 1), interstitial.entries.map { it.originalWaterfallEntry.providerId to it.positionOnOriginalWaterfall })
        assertEquals(null, interstitial.reasonForEmpty)
        assertEquals(listOf("empty", "cached"), merge(AdType.BANNER).entries.map { it.originalWaterfallEntry.providerId })
    }

    @Test
    fun `the first rejecting policy gives the reason when no entry passes`() {
        // Both policies reject; the reason asserted below comes from the one added first.
        policies.add(rejecting(DisplayFailedReason.INTERSTITIAL_FIRST_SESSION_DISABLED))
        policies.add(rejecting(DisplayFailedReason.INTERSTITIAL_MAX_IMPRESSIONS_PER_SESSION))

        val interstitial = merge(AdType.INTERSTITIAL)

        assertEquals(0, interstitial.entries.size)
        assertEquals(DisplayFailedReason.INTERSTITIAL_FIRST_SESSION_DISABLED, interstitial.reasonForEmpty)
        // Rewarded video still passes the policies, so its cached entry survives.
        assertEquals(listOf("cached"), merge(AdType.REWARDED_VIDEO).entries.map { it.originalWaterfallEntry.providerId })
    }
}
