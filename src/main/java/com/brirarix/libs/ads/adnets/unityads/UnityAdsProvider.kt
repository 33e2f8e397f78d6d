/*
 * Adapter that exposes the Unity Ads SDK as both a waterfall provider and a real-time bidding
 * provider. Waterfall commands, consent settings and provider properties are forwarded to
 * WaterfallFeature, and bid commands to RealTimeBiddingFeature. Beyond those two features, the
 * resolver and a logger, the class holds no state of its own. Initialization validates the
 * configuration and starts exactly one feature, depending on whether bidding is enabled and
 * configured for this network. It then starts the SDK and hands the result emitter to the SDK
 * initialization listener.
 */
package com.brirarix.libs.ads.adnets.unityads

import android.content.Context

import com.brirarix.libs.ads.adnets.unityads.features.RealTimeBiddingFeature
import com.brirarix.libs.ads.adnets.unityads.features.WaterfallFeature
import com.brirarix.libs.ads.core.domain.AdType
import com.brirarix.libs.ads.core.domain.auctions.BannerShowBidParams
import com.brirarix.libs.ads.core.domain.auctions.BidRequestProviderData
import com.brirarix.libs.ads.core.domain.auctions.CacheBidParams
import com.brirarix.libs.ads.core.domain.auctions.RealTimeBiddingLogger
import com.brirarix.libs.ads.core.domain.auctions.RealTimeBiddingProviderService
import com.brirarix.libs.ads.core.domain.banner.Banner
import com.brirarix.libs.ads.core.domain.configuration.AdsConfig
import com.brirarix.libs.ads.core.domain.configuration.AdsProviderTestMode
import com.brirarix.libs.ads.core.domain.providers.AdCacheResult
import com.brirarix.libs.ads.core.domain.providers.AdShowEvent
import com.brirarix.libs.ads.core.domain.providers.InitializationResult
import com.brirarix.libs.ads.core.domain.providers.InitializationResultFail
import com.brirarix.libs.ads.core.domain.providers.ProviderService
import com.brirarix.libs.ads.core.domain.regulations.CoppaStatus
import com.brirarix.libs.ads.core.domain.regulations.GDPRConsent
import com.brirarix.libs.ads.core.domain.regulations.Regulation
import com.brirarix.libs.ads.core.domain.regulations.RegulationConsentReader
import com.brirarix.libs.ads.core.domain.session.SessionService
import com.brirarix.libs.ads.core.infrastructure.log.LogType
import com.brirarix.libs.ads.core.infrastructure.log.Logger
import com.brirarix.libs.ads.core.infrastructure.log.LoggingPackage
import com.unity3d.ads.UnityAds

import io.reactivex.Observable
import io.reactivex.Single

import org.json.JSONException

/**
 * Default values are evaluated in parameter order, so the two features are built from whichever
 * logger and resolver were passed or defaulted before them. Passing only a resolver therefore
 * still yields features created by that resolver.
 */
internal class UnityAdsProvider(
    private val logger: Logger = Logger(UnityAdsProvider::class, LoggingPackage.AD_NET),
    private val dependencyResolver: DependencyResolver = DependencyResolverImpl(),
    private val waterfallFeature: WaterfallFeature = dependencyResolver.createWaterfallFeature(logger),
    private val realTimeBiddingFeature: RealTimeBiddingFeature = dependencyResolver.createRealTimeBiddingFeature(logger)
) : ProviderService, RealTimeBiddingProviderService {

    // region Commands

    override fun cache(adType: AdType, placementId: String): Single<AdCacheResult> {
        // Cache, show and banner requests go through the waterfall feature even when
        // initialization chose the bidding path.
        return waterfallFeature.cache(adType, placementId)
    }

    override fun show(
        adType: AdType,
        placementId: String,
        location: String
    ): Observable<AdShowEvent> {
        return waterfallFeature.show(adType, placementId, location)
    }

    override fun showBanner(
        placementId: String,
        location: String,
        banner: Banner
    ): Observable<AdShowEvent> {
        return waterfallFeature.showBanner(placementId, location, banner)
    }

    override fun hasCache(adType: AdType, placementId: String): Boolean {
        return waterfallFeature.hasCache(adType, placementId)
    }

    /**
     * Declared so that Java callers see the JSONException the waterfall feature's regulation
     * setting may raise.
     */
    @Throws(JSONException::class)
    override fun setRegulationStatus(regulation: Regulation, status: Boolean) {
        waterfallFeature.setRegulationStatus(regulation, status)
    }

    @Deprecated(
        message = "This method will be removed in favor of the property called \"gdprConsent\"",
        replaceWith = ReplaceWith("setHasGDPRConsent(consent: GDPRConsent)", "import com.brirarix.ads.GDPRConsent")
    )
    override fun setHasGDPRConsent(status: Boolean) {
        waterfallFeature.setHasGDPRConsent(status)
    }

    override fun setUserCantGiveGDPRConsent(status: Boolean) {
        waterfallFeature.setUserCantGiveGDPRConsent(status)
    }

    override fun hasRegulationSupport(regulationSupport: String): Boolean {
        return waterfallFeature.hasRegulationSupport(regulationSupport)
    }

    /**
     * Consent state is stored only in the waterfall feature; this class never passes it to the
     * bidding feature.
     */
    override var coppaStatus: CoppaStatus
        get() = waterfallFeature.coppaStatus
        set(value) {
            waterfallFeature.coppaStatus = value
        }

    override var gdprConsent: GDPRConsent
        get() = waterfallFeature.gdprConsent
        set(value) {
            waterfallFeature.gdprConsent = value
        }

    override fun initWithProviderConfig(
        context: Context,
        adsConfig: AdsConfig,
        realTimeBiddingLogger: RealTimeBiddingLogger,
        regulationConsentReader: RegulationConsentReader,
        sessionService: SessionService
    ): Single<InitializationResult> {
        // Single.create defers the work, so nothing is checked or started until subscription. Each
        // subscriber runs the whole sequence again, including another SDK initialize call.
        return Single.create create@{ emitter ->
            val providerConfig = adsConfig.providersConfiguration.unityAds
            logger.debug("initWithProviderConfig", mapOf("type" to LogType.SETUP, "config" to providerConfig))

            // Configuration problems are reported as a successful InitializationResultFail, not
            // through onError. The method then returns before any feature or the SDK is started.
            if (providerConfig == null) {
                emitter.onSuccess(InitializationResultFail("missing-provider-setup"))
                return@create
            }

            logger.debug("Commanding UnityAds to initialize")
            val appId = providerConfig.appId
            // An empty appId fails the same way, before either feature starts.
            if (appId.isEmpty()) {
                emitter.onSuccess(InitializationResultFail("missing-app-id"))
                return@create
            }

            // Bidding is used only when it is enabled globally and the bidding configuration has
            // placements under "unityads", the same id that ProviderInfoImpl reports. If bidding
            // is enabled but has no such placements, the waterfall feature is initialized instead.
            if (adsConfig.isRtbEnabled && adsConfig.realTimeBiddingConfiguration.hasPlacements("unityads")) {
                // The feature's Single is subscribed with no consumers, so its outcome never
                // reaches this emitter. The call only starts the feature, and it does so before
                // the SDK initialize call below.
                initializeRtbFeature(context, adsConfig, realTimeBiddingLogger, regulationConsentReader, sessionService)
            } else {
                initializeWaterfallFeature(context, adsConfig, realTimeBiddingLogger, regulationConsentReader, sessionService)
            }

            // Test mode is on only for AdsProviderTestMode.FILL; any other mode initializes the
            // SDK with test mode off.
            val testMode = providerConfig.testMode == AdsProviderTestMode.FILL
            // The listener receives this call's emitter. Nothing after the initialize call uses
            // the emitter here, so completion on this path is left to that listener.
            val listenerAdapter = dependencyResolver.createSdkInitializationListener(emitter, logger)
            UnityAds.initialize(context, appId, testMode, true, listenerAdapter)
        }
    }

    private fun initializeRtbFeature(
        context: Context,
        adsConfig: AdsConfig,
        realTimeBiddingLogger: RealTimeBiddingLogger,
        regulationConsentReader: RegulationConsentReader,
        sessionService: SessionService
    ) {
        realTimeBiddingFeature
            .initWithProviderConfig(context, adsConfig, realTimeBiddingLogger, regulationConsentReader, sessionService)
            .subscribe()
    }

    private fun initializeWaterfallFeature(
        context: Context,
        adsConfig: AdsConfig,
        realTimeBiddingLogger: RealTimeBiddingLogger,
        regulationConsentReader: RegulationConsentReader,
        sessionService: SessionService
    ) {
        waterfallFeature
            .initWithProviderConfig(context, adsConfig, realTimeBiddingLogger, regulationConsentReader, sessionService)
            .subscribe()
    }

    // endregion

    // region Properties

    override val version: String
        get() = waterfallFeature.version

    /**
     * The version, id and initialization state all come from the waterfall feature, whichever
     * feature initialization started.
     */
    override val providerId: String
        get() = waterfallFeature.providerId

    override val isInitialized: Boolean
        get() = waterfallFeature.isInitialized

    // endregion

    // region RTB

    override fun hasBidCache(adType: AdType): Boolean {
        // Bid commands go straight to the bidding feature, which this class has not initialized if
        // the waterfall path was chosen.
        return realTimeBiddingFeature.hasBidCache(adType)
    }

    override fun cacheBid(cacheBidParams: CacheBidParams): Single<AdCacheResult> {
        return realTimeBiddingFeature.cacheBid(cacheBidParams)
    }

    override fun getProviderData(adType: AdType): BidRequestProviderData? {
        return realTimeBiddingFeature.getProviderData(adType)
    }

    override fun showBid(adType: AdType, location: String): Observable<AdShowEvent> {
        return realTimeBiddingFeature.showBid(adType, location)
    }

    override fun showBannerBid(bannerShowBidParams: BannerShowBidParams): Observable<AdShowEvent> {
        return realTimeBiddingFeature.showBannerBid(bannerShowBidParams)
    }

    // endregion

}
