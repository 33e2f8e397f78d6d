/*
 * Adapts the Vungle SDK to the ad library's provider and real-time bidding interfaces, wrapping
 * each SDK call in an RxJava Single or Observable that runs only when subscribed. Initialization
 * stores the context, pushes consent and COPPA status, then lets a Vungle initialization listener
 * report the result. Waterfall cache and show go straight to the SDK by placement id. Bidding
 * stores the winning placement and markup per ad type in cacheBid and takes it back out in
 * showBid, so the two must run in that order. Banners are never loaded or played through the SDK.
 */
package com.brirarix.libs.ads.adnets.vungle

import android.content.Context
import androidx.annotation.Keep
import com.vungle.warren.AdConfig
import com.vungle.warren.Vungle
import com.brirarix.libs.ads.core.domain.AdType
import com.brirarix.libs.ads.core.domain.auctions.BannerShowBidParams
import com.brirarix.libs.ads.core.domain.auctions.BidRequestProviderData
import com.brirarix.libs.ads.core.domain.auctions.CacheBidParams
import com.brirarix.libs.ads.core.domain.auctions.RealTimeBiddingLogger
import com.brirarix.libs.ads.core.domain.auctions.RealTimeBiddingProviderService
import com.brirarix.libs.ads.core.domain.auctions.VungleProviderData
import com.brirarix.libs.ads.core.domain.banner.Banner
import com.brirarix.libs.ads.core.domain.configuration.AdsConfig
import com.brirarix.libs.ads.core.domain.providers.AdCacheResult
import com.brirarix.libs.ads.core.domain.providers.AdCacheResultProviderFail
import com.brirarix.libs.ads.core.domain.providers.AdShowEvent
import com.brirarix.libs.ads.core.domain.providers.InitializationResult
import com.brirarix.libs.ads.core.domain.providers.InitializationResultFail
import com.brirarix.libs.ads.core.domain.providers.ProviderService
import com.brirarix.libs.ads.core.domain.regulations.CoppaStatus
import com.brirarix.libs.ads.core.domain.regulations.GDPRConsent
import com.brirarix.libs.ads.core.domain.regulations.RegulationConsentReader
import com.brirarix.libs.ads.core.domain.session.SessionService
import com.brirarix.libs.ads.core.infrastructure.log.LogType
import com.brirarix.libs.ads.core.infrastructure.log.Logger
import com.brirarix.libs.ads.core.infrastructure.log.LoggingPackage
import io.reactivex.Observable
import io.reactivex.Single
import java.util.concurrent.ConcurrentHashMap

/**
 * The Vungle adapter: waterfall interstitials and rewarded videos, and bids, whose markup is kept
 * per ad type from cacheBid to showBid. Vungle takes consent before it is initialized, so consent
 * is passed on at once.
 */
@Keep
internal class VungleProvider(
    private val dependencyFactory: DependencyFactory = DependencyFactoryImpl()
) : ProviderService, RealTimeBiddingProviderService {

    /**
     * Reported to bidders in the provider data and, with a suffix, as version, giving
     * "6.10.2.9.0".
     */
    private val sdkVersion = "6.10.2"

    override val providerId: String = "vungle"
    override val version: String = "$sdkVersion.9.0"

    private val log = Logger(VungleProvider::class, LoggingPackage.AD_NET)

    /**
     * Assigned at the start of each init subscription, before the app id check; getProviderData
     * passes it to the SDK for bid tokens.
     */
    private lateinit var context: Context

    /**
     * One pending bid per ad type: a later cacheBid for the same type replaces the earlier one,
     * and showBid removes it, so each stored bid can be shown once.
     */
    private val bids: MutableMap<AdType, Placement> = ConcurrentHashMap()

    /**
     * Read from the SDK on each access rather than kept in a field, so it follows Vungle's own
     * state.
     */
    override val isInitialized: Boolean
        get() = Vungle.isInitialized()

    /**
     * UNKNOWN and NOT_APPLICABLE send nothing, so Vungle keeps its earlier consent.
     */
    override var gdprConsent: GDPRConsent = GDPRConsent.UNKNOWN
        set(value) {
            field = value
            when (value) {
                GDPRConsent.GRANTED -> Vungle.Consent.OPTED_IN
                GDPRConsent.NOT_GRANTED -> Vungle.Consent.OPTED_OUT
                else -> null
            }?.let { Vungle.updateConsentStatus(it, CONSENT_MESSAGE_VERSION) }
        }

    override var coppaStatus: CoppaStatus = CoppaStatus.UNKNOWN
        set(value) {
            field = value
            // Only CHILD_TREATMENT_TRUE sends true; UNKNOWN and every other status send false to
            // the SDK.
            Vungle.updateUserCoppaStatus(value == CoppaStatus.CHILD_TREATMENT_TRUE)
        }

    override fun setHasGDPRConsent(status: Boolean) {
        // Goes through the gdprConsent setter, so the SDK receives OPTED_IN or OPTED_OUT at once.
        gdprConsent = if (status) GDPRConsent.GRANTED else GDPRConsent.NOT_GRANTED
    }

    override fun setUserCantGiveGDPRConsent(status: Boolean) {
        // A false status sends nothing and leaves whatever consent Vungle already holds.
        if (status) {
            Vungle.updateConsentStatus(Vungle.Consent.OPTED_OUT, CONSENT_MESSAGE_VERSION)
        }
    }

    override fun initWithProviderConfig(
        context: Context,
        adsConfig: AdsConfig,
        realTimeBiddingLogger: RealTimeBiddingLogger,
        regulationConsentReader: RegulationConsentReader,
        sessionService: SessionService
    ): Single<InitializationResult> {
        // Nothing runs until subscription, and the Single finishes only when the initialization
        // listener or the missing-app-id branch calls the emitter.
        return Single.create<InitializationResult> { emitter ->
            val config = adsConfig.providersConfiguration.vungleConfig
            log.debug("initWithProviderConfig", mapOf("type" to LogType.SETUP, "config" to config))
            this.context = context

            // A null Vungle config is treated like an empty app id and ends in a failed result
            // through onSuccess, not onError, so subscribers receive a value.
            val appId = config?.appId ?: ""
            if (appId.isEmpty()) {
                emitter.onSuccess(InitializationResultFail("missing-app-id"))
                return@create
            }

            // Consent and COPPA are pushed through their setters before Vungle.init, so the SDK
            // starts with the reader's current values.
            gdprConsent = regulationConsentReader.gdprConsent
            coppaStatus = regulationConsentReader.coppaStatus

            Vungle.init(appId, context.applicationContext, VungleInitializationListener(emitter))
        }
    }

    /**
     * The reason for a cache that cannot start, or null when it can.
     */
    private fun cacheFailure(adType: AdType): String? = when {
        // Order matters: before initialization, a banner request reports not initialized rather
        // than unsupported.
        !isInitialized -> VUNGLE_NOT_INITIALIZED
        adType == AdType.BANNER -> BANNERS_NOT_SUPPORTED
        else -> null
    }

    override fun cache(adType: AdType, placementId: String): Single<AdCacheResult> {
        return Single.create<AdCacheResult> { emitter ->
            log.debug("cache", mapOf("type" to LogType.AD_NET, "adType" to adType, "placementId" to placementId))
            val failure = cacheFailure(adType)
            if (failure != null) {
                emitter.onSuccess(AdCacheResultProviderFail(failure))
                return@create
            }
            // The load listener receives the emitter and reports success or failure on it.
            Vungle.loadAd(placementId, dependencyFactory.createVungleLoadListener(emitter))
        }
    }

    override fun hasCache(adType: AdType, placementId: String): Boolean =
        adType != AdType.BANNER && Vungle.canPlayAd(placementId)

    /**
     * A placement that is not ready ends in the play listener's viewError.
     */
    override fun show(adType: AdType, placementId: String, location: String): Observable<AdShowEvent> {
        return Observable.create<AdShowEvent> { emitter ->
            log.debug("show", mapOf("type" to LogType.AD_NET, "adType" to adType, "placementId" to placementId))
            if (adType == AdType.BANNER) {
                emitter.onNext(AdShowEvent.viewError(BANNERS_NOT_SUPPORTED))
                emitter.onComplete()
                return@create
            }
            // A fresh default AdConfig is used for each play; the listener receives this emitter
            // and the ad type to choose its events.
            Vungle.playAd(placementId, AdConfig(), dependencyFactory.createVunglePlayAdListener(emitter, adType))
        }
    }

    override fun showBanner(placementId: String, location: String, banner: Banner): Observable<AdShowEvent> =
        bannersNotSupported()

    private fun bannersNotSupported() = Observable.create<AdShowEvent> { emitter ->
        emitter.onNext(AdShowEvent.viewError(BANNERS_NOT_SUPPORTED))
        emitter.onComplete()
    }

    // region RTB

    override fun getProviderData(adType: AdType): BidRequestProviderData? {
        // Null tells the auction this provider has no bid data for the ad type; a null token from
        // the SDK gives null as well.
        if (!isInitialized || adType == AdType.BANNER) {
            return null
        }
        val token = Vungle.getAvailableBidTokens(context) ?: return null
        return VungleProviderData(sdkType = SDK_TYPE, sdkVersion = sdkVersion, token = token)
    }

    override fun hasBidCache(adType: AdType): Boolean =
        bids[adType]?.let { Vungle.canPlayAd(it.placementId, it.markup) } ?: false

    override fun cacheBid(cacheBidParams: CacheBidParams): Single<AdCacheResult> {
        return Single.create<AdCacheResult> { emitter ->
            val adType = cacheBidParams.adType
            log.debug("cacheBid", mapOf("type" to LogType.AD_NET, "adType" to adType, "placementId" to cacheBidParams.placementId))
            val failure = cacheFailure(adType)
            if (failure != null) {
                emitter.onSuccess(AdCacheResultProviderFail(failure))
                return@create
            }
            // The bid payload serves as the markup for both the load and the later play.
            val placement = Placement(cacheBidParams.placementId, cacheBidParams.payload)
            // Stored before the load starts, so the entry stays even if the load fails;
            // hasBidCache then returns the SDK's answer for it.
            bids[adType] = placement
            Vungle.loadAd(placement.placementId, placement.markup, AdConfig(), dependencyFactory.createVungleLoadListener(emitter))
        }
    }

    override fun showBid(adType: AdType, location: String): Observable<AdShowEvent> {
        return Observable.create<AdShowEvent> { emitter ->
            val placement = bids.remove(adType)
            if (placement == null) {
                emitter.onNext(AdShowEvent.viewError("NotRtbCachedForAdType, AdType: $adType, Location: $location"))
                emitter.onComplete()
                return@create
            }
            Vungle.playAd(placement.placementId, placement.markup, AdConfig(), dependencyFactory.createVunglePlayAdListener(emitter, adType))
        }
    }

    override fun showBannerBid(bannerShowBidParams: BannerShowBidParams): Observable<AdShowEvent> =
        bannersNotSupported()

    // endregion

    private companion object {
        // Sent with every consent update to Vungle.
        const val CONSENT_MESSAGE_VERSION = "1.0.0"
        const val SDK_TYPE = "android"
    }
}
