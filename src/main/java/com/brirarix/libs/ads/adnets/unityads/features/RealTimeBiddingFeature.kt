/*
 * Connects Unity Ads real-time bidding to the ad library's bidding service. Subscribing to
 * initWithProviderConfig stores the activity, builds the placement service, and commits
 * header-bidding and mediation metadata. Until that has happened and providerInfo reports
 * initialized, every cache, show and token request fails or returns null. After that, non-banner
 * cache and show requests pass their Rx emitter to the placement service, which reports the
 * outcome.
 */
package com.brirarix.libs.ads.adnets.unityads.features

import android.app.Activity
import android.content.Context

import com.brirarix.libs.ads.adnets.unityads.BANNERS_NOT_SUPPORTED
import com.brirarix.libs.ads.adnets.unityads.DependencyResolver
import com.brirarix.libs.ads.adnets.unityads.HEADER_BIDDING
import com.brirarix.libs.ads.adnets.unityads.MEDIATION_NAME
import com.brirarix.libs.ads.adnets.unityads.MEDIATION_VERSION
import com.brirarix.libs.ads.adnets.unityads.NO_RTB_AD_CACHED_FOR_AD_TYPE
import com.brirarix.libs.ads.adnets.unityads.PROVIDER_NOT_INITIALIZED
import com.brirarix.libs.ads.adnets.unityads.RTB_ENABLED
import com.brirarix.libs.ads.adnets.unityads.RTB_MODE_KEY
import com.brirarix.libs.ads.core.domain.AdType
import com.brirarix.libs.ads.core.domain.auctions.BannerShowBidParams
import com.brirarix.libs.ads.core.domain.auctions.BidRequestProviderData
import com.brirarix.libs.ads.core.domain.auctions.CacheBidParams
import com.brirarix.libs.ads.core.domain.auctions.RealTimeBiddingLogger
import com.brirarix.libs.ads.core.domain.auctions.RealTimeBiddingProviderService
import com.brirarix.libs.ads.core.domain.auctions.UnityAdsProviderData
import com.brirarix.libs.ads.core.domain.configuration.AdsConfig
import com.brirarix.libs.ads.core.domain.providers.AdCacheResult
import com.brirarix.libs.ads.core.domain.providers.AdCacheResultProviderFail
import com.brirarix.libs.ads.core.domain.providers.AdShowEvent
import com.brirarix.libs.ads.core.domain.providers.InitializationResultSuccess
import com.brirarix.libs.ads.core.domain.regulations.RegulationConsentReader
import com.brirarix.libs.ads.core.domain.session.SessionService
import com.brirarix.libs.ads.core.infrastructure.log.Logger
import com.unity3d.ads.UnityAds
import com.unity3d.ads.metadata.MediationMetaData
import com.unity3d.ads.metadata.MetaData

import io.reactivex.Observable
import io.reactivex.Single

class RealTimeBiddingFeature(
    private val logger: Logger,
    private val dependencyResolver: DependencyResolver
) : RealTimeBiddingProviderService {

    /**
     * Created once per feature; its initialized flag and providerId are read on each readiness
     * check and token request.
     */
    private val providerInfo = dependencyResolver.createProviderInfo()

    private lateinit var activity: Activity

    private lateinit var placementService: RealTimeBiddingPlacementService

    fun initWithProviderConfig(
        context: Context,
        adsConfig: AdsConfig,
        realTimeBiddingLogger: RealTimeBiddingLogger,
        regulationConsentReader: RegulationConsentReader,
        sessionService: SessionService
    ): Single<InitializationResultSuccess> {
        // Nothing below runs until the Single is subscribed, so the lateinit fields stay unset and
        // the feature reports uninitialized until then.
        return Single.create<InitializationResultSuccess> { emitter ->
            logger.debug("Initializing Real-Time Bidding features")

            // A Context that is not an Activity makes this cast throw, and Single.create turns
            // that into onError.
            activity = context as Activity
            placementService = dependencyResolver.createRealTimeBiddingPlacementService(activity)

            // Each metadata object is sent to the SDK only by its commit call.
            val metaData = MetaData(context)
            metaData.setCategory(HEADER_BIDDING)
            metaData.set(RTB_MODE_KEY, RTB_ENABLED)
            metaData.commit()

            val mediationData = MediationMetaData(context)
            mediationData.setName(MEDIATION_NAME)
            mediationData.setVersion(MEDIATION_VERSION)
            mediationData.commit()

            emitter.onSuccess(InitializationResultSuccess())
        }
    }

    /**
     * Failures are emitted through onSuccess as AdCacheResultProviderFail, not onError, so
     * subscribers always receive a result value.
     */
    override fun cacheBid(cacheBidParams: CacheBidParams): Single<AdCacheResult> {
        return Single.create<AdCacheResult> { emitter ->
            val placementId = cacheBidParams.placementId
            val adType = cacheBidParams.adType
            val payload = cacheBidParams.payload

            val logInfo = mapOf(
                "placementId" to placementId,
                "adType" to adType,
                "payload" to payload
            )

            // The initialization check runs before the banner check, so a banner request before
            // init reports not-initialized.
            if (!initialized) {
                logger.debug("cache-fail. Provider not initialized.", logInfo)
                emitter.onSuccess(AdCacheResultProviderFail(PROVIDER_NOT_INITIALIZED))
                return@create
            }

            if (adType == AdType.BANNER) {
                logger.debug("cache-fail. Banners not supported", logInfo)
                emitter.onSuccess(AdCacheResultProviderFail(BANNERS_NOT_SUPPORTED))
                return@create
            }

            logger.debug("cache", logInfo)
            // From here the placement service owns the emitter and must signal success or failure.
            placementService.cacheRtb(cacheBidParams, emitter)
        }
    }

    /**
     * Banners are never cached here, so this answers false for BANNER even after initialization.
     */
    override fun hasBidCache(adType: AdType): Boolean {
        if (adType == AdType.BANNER || !initialized) {
            return false
        }
        return placementService.hasCacheRtb(adType)
    }

    override fun showBid(adType: AdType, location: String): Observable<AdShowEvent> {
        return Observable.create<AdShowEvent> { emitter ->
            if (!initialized) {
                emitter.onNext(AdShowEvent.viewError(PROVIDER_NOT_INITIALIZED))
                emitter.onComplete()
                return@create
            }

            // hasBidCache repeats the init check and returns false for banners, so showBid(BANNER,
            // "home") emits the no-cache error ending "AdType: BANNER, Location: home".
            if (!hasBidCache(adType)) {
                val message = "$NO_RTB_AD_CACHED_FOR_AD_TYPE, AdType: $adType, Location: $location"
                emitter.onNext(AdShowEvent.viewError(message))
                emitter.onComplete()
                return@create
            }

            // Open the ad
            placementService.showRtb(adType, emitter)
        }
    }

    /**
     * Emits one view-error event and completes, without checking initialization.
     */
    override fun showBannerBid(bannerShowBidParams: BannerShowBidParams): Observable<AdShowEvent> {
        return Observable.fromCallable {
            logger.debug("showBannerBid. Failed: Banners not supported")
            return@fromCallable AdShowEvent.viewError(BANNERS_NOT_SUPPORTED)
        }
    }

    /**
     * The adType argument is ignored; the same token-based data is returned for every type.
     */
    override fun getProviderData(adType: AdType): BidRequestProviderData? {
        if (!initialized) {
            return null
        }
        val unityAdsToken = UnityAds.getToken()
        // No bid data is offered while the SDK has no token.
        return if (unityAdsToken == null) null else UnityAdsProviderData(
            providerInfo.providerId,
            unityAdsToken
        )
    }

    /**
     * All three must hold; activity and placementService become set only inside the initialization
     * Single.
     */
    private val initialized: Boolean
        get() = ::activity.isInitialized
            && ::placementService.isInitialized
            && providerInfo.initialized
}
