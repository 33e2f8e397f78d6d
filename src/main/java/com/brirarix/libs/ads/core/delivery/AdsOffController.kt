/*
 * Stands in for the ads SDK when ads are off: no ad is loaded or shown, but each show request
 * still produces tracking events. Show calls log the request and pass an ad type and location to
 * trackEvents, which sends an opportunity, a failure and a miss to DisplayTracker under one shared
 * id. Listener and analytics registrations still go to their repositories. Consent, user and
 * policy inputs are dropped, and readiness queries answer false.
 */
package com.brirarix.libs.ads.core.delivery

import com.brirarix.ads.Banner
import com.brirarix.ads.BannerEventListener
import com.brirarix.ads.InterstitialEventListener
import com.brirarix.ads.RewardedEventListener
import com.brirarix.libs.ads.core.domain.AdType
import com.brirarix.libs.ads.core.domain.Analytics
import com.brirarix.libs.ads.core.domain.UUIDGenerator
import com.brirarix.libs.ads.core.domain.Waterfall
import com.brirarix.libs.ads.core.domain.analytics.AnalyticsRepository
import com.brirarix.libs.ads.core.domain.analytics.DisplayFailedReason
import com.brirarix.libs.ads.core.domain.configuration.AdsConfig
import com.brirarix.libs.ads.core.domain.configuration.GetAdsConfig
import com.brirarix.libs.ads.core.domain.configuration.Segment
import com.brirarix.libs.ads.core.domain.events.DisplayTracker
import com.brirarix.libs.ads.core.domain.listeners.AdListenersRepository
import com.brirarix.libs.ads.core.domain.policies.AdPolicy
import com.brirarix.libs.ads.core.domain.regulations.CoppaStatus
import com.brirarix.libs.ads.core.domain.regulations.GDPRConsent
import com.brirarix.libs.ads.core.domain.session.UserTypeProvider
import com.brirarix.libs.ads.core.domain.waterfalls.CacheContext
import com.brirarix.libs.ads.core.infrastructure.log.LogType
import com.brirarix.libs.ads.core.infrastructure.log.Logger
import com.brirarix.libs.ads.core.infrastructure.log.LoggingPackage
import com.brirarix.libs.ads.core.utils.RxUtils

class AdsOffController(
    private val adListenersRepository: AdListenersRepository,
    private val analyticsRepository: AnalyticsRepository,
    private val displayTracker: DisplayTracker,
    private val getAdsConfig: GetAdsConfig,
    private val uuidGenerator: UUIDGenerator
) : BriraRixAdsSdk {

    private val log = Logger(AdsOffController::class, LoggingPackage.CONTROLLER)

    /**
     * Computed once, on the first failed display, and then kept, so a config that changes later
     * does not alter the reason this controller reports.
     */
    private val reason: DisplayFailedReason by lazy {
        if (noConfigurationAvailable(getAdsConfig)) {
            DisplayFailedReason.NO_CONFIGURATION_AVAILABLE
        } else {
            DisplayFailedReason.ADS_DISABLED
        }
    }

    /**
     * A config equal to AdsConfig.disabledConfig() gives NO_CONFIGURATION_AVAILABLE in reason; any
     * other config gives ADS_DISABLED.
     */
    private fun noConfigurationAvailable(getAdsConfig: GetAdsConfig): Boolean =
        getAdsConfig() == AdsConfig.disabledConfig()

    /**
     * The regulation getters return UNKNOWN whatever was set, because the matching setters below
     * discard their input.
     */
    override fun getGdprConsent(): GDPRConsent = GDPRConsent.UNKNOWN

    override fun getCoppaStatus(): CoppaStatus = CoppaStatus.UNKNOWN

    override fun addAdPolicy(policy: AdPolicy) = Unit

    /**
     * Nothing needs setting up, so the callback runs at once on the calling thread; a null
     * callback is skipped.
     */
    override fun initialize(onInitialized: Runnable?) {
        onInitialized?.run()
    }

    /**
     * Disposal is handed to the shared RxUtils helper; this controller holds no subscriptions of
     * its own.
     */
    override fun stop() {
        RxUtils.disposeEverything()
    }

    override fun setCoppaStatus(status: CoppaStatus) = Unit

    override fun setGdprConsent(consent: GDPRConsent) = Unit

    override fun setUserCantGiveGDPRConsent(status: Boolean) = Unit

    /**
     * The tag is logged and tracked as the location, and the interstitial is reported as failed
     * and missed instead of shown.
     */
    override fun showInterstitial(tag: String) {
        log.debug("showInterstitial", mapOf("type" to LogType.CONTROLLER, "location" to tag))
        trackEvents(AdType.INTERSTITIAL, tag)
    }

    override fun showRewarded(tag: String) {
        log.debug("showRewarded", mapOf("type" to LogType.CONTROLLER, "location" to tag))
        trackEvents(AdType.REWARDED_VIDEO, tag)
    }

    override fun showBanner(tag: String, bannerContainer: Banner) {
        log.debug("showBanner", mapOf("type" to LogType.CONTROLLER, "location" to tag))
        trackEvents(AdType.BANNER, tag)
    }

    override fun stopBanner(bannerContainer: Banner) {
        log.debug("stopBanner", mapOf("type" to LogType.CONTROLLER))
    }

    /**
     * Always false, so for every location the caller is told no rewarded ad is available.
     */
    override fun isRewardedReadyToShow(location: String): Boolean {
        log.debug("isRewardedReadyToShow", mapOf("type" to LogType.CONTROLLER, "location" to location))
        return false
    }

    override fun isInterstitialReadyToShow(location: String): Boolean {
        log.debug("isInterstitialReadyToShow", mapOf("type" to LogType.CONTROLLER, "location" to location))
        return false
    }

    /**
     * Listeners are still stored, but nothing in this controller invokes them.
     */
    override fun addBannerListener(listener: BannerEventListener) {
        adListenersRepository.registerBannerAdListener(listener)
    }

    override fun addInterstitialListener(listener: InterstitialEventListener) {
        adListenersRepository.registerInterstitialAdListener(listener)
    }

    override fun addRewardedListener(listener: RewardedEventListener) {
        adListenersRepository.registerRewardedAdListener(listener)
    }

    override fun updateCustomUserId(customUserId: String?) = Unit

    override fun updateCustomSegmentationTags(tags: Set<String>) = Unit

    override fun updateUserTypeProvider(userTypeProvider: UserTypeProvider) = Unit

    override fun addAnalytics(analytics: Analytics) {
        analyticsRepository.add(analytics)
    }

    // With ads off, every display request is reported as an opportunity that failed and was missed.
    private fun trackEvents(
        adType: AdType,
        location: String
    ) {
        // One id links the opportunity, failure and miss below, so they can be matched as a single
        // request.
        val displayId = uuidGenerator.next()
        // Only the ad type is real in this waterfall: the first argument is null and both the
        // entry list and the segment are empty, because nothing is loaded.
        val waterfall = Waterfall(
            null,
            adType,
            emptyList(),
            Segment.emptySegment()
        )
        // Sent first, so the failure and miss that follow refer to an opportunity already
        // recorded; position 0, an empty identifier and no auction routine are passed because
        // nothing was cached or auctioned.
        displayTracker.trackDisplayOpportunity(
            adType,
            displayId,
            waterfall,
            location,
            theLastVisitedPosition = 0,
            identifier = "",
            mergedCachedEntries = emptyList(),
            auctionRoutineId = null
        )
        // The reason is the lazily chosen one. The minimum interval is read from the config on
        // every call, while timeSinceLastOpportunity is fixed at 0.
        displayTracker.trackDisplayFailed(
            reason = reason,
            waterfall = waterfall,
            opportunityId = displayId,
            location = location,
            cacheContext = object : CacheContext {
                // Returns the same empty identifier and position 0 that the opportunity and miss
                // calls receive, which keeps the three events consistent.
                override val identifier: String
                    get() = ""
                override val theLastVisitedPosition: Int
                    get() = 0
            },
            mergedCachedEntries = emptyList(),
            auctionRoutineId = null,
            minTimeBetweenOpportunity =
            getAdsConfig().minTimeBetweenOpportunitiesInMilliseconds,
            timeSinceLastOpportunity = 0,
        )
        // Ends the sequence by recording the opportunity as missed, with the same id, location and
        // waterfall.
        displayTracker.trackMissedOpportunity(
            opportunityId = displayId,
            location = location,
            waterfall = waterfall,
            theLastVisitedPosition = 0,
            identifier = "",
            mergedCachedEntries = emptyList(),
            auctionRoutineId = null
        )
    }

}
