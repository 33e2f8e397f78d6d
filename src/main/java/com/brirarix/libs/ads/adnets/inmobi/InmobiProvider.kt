/*
 * Adapts the InMobi SDK to the ad core's provider and real-time-bidding interfaces.
 * initWithProviderConfig must run first. It stores the context that createInterstitial and
 * showBanner use, applies GDPR and COPPA before the SDK init, and on success builds and preloads
 * the RTB handlers. Waterfall calls go cache, then hasCache, then show, and are matched by ad type
 * and placement id. Bid calls go cacheBid, then showBid, against the handlers built at init. Both
 * paths give the handler a cache or show listener together with the reward handler for the ad
 * type.
 */
package com.brirarix.libs.ads.adnets.inmobi

import android.content.Context
import androidx.annotation.Keep
import com.inmobi.ads.InMobiInterstitial
import com.inmobi.ads.listeners.InterstitialAdEventListener
import com.inmobi.sdk.InMobiSdk
import com.brirarix.libs.ads.core.domain.AdType
import com.brirarix.libs.ads.core.domain.auctions.BannerShowBidParams
import com.brirarix.libs.ads.core.domain.auctions.BidRequestProviderData
import com.brirarix.libs.ads.core.domain.auctions.CacheBidParams
import com.brirarix.libs.ads.core.domain.auctions.RealTimeBiddingLogger
import com.brirarix.libs.ads.core.domain.auctions.RealTimeBiddingProviderService
import com.brirarix.libs.ads.core.domain.banner.Banner
import com.brirarix.libs.ads.core.domain.configuration.AdsConfig
import com.brirarix.libs.ads.core.domain.providers.AdCacheResult
import com.brirarix.libs.ads.core.domain.providers.AdCacheResultProviderFail
import com.brirarix.libs.ads.core.domain.providers.AdShowEvent
import com.brirarix.libs.ads.core.domain.providers.InitializationResult
import com.brirarix.libs.ads.core.domain.providers.InitializationResultFail
import com.brirarix.libs.ads.core.domain.providers.InitializationResultSuccess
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
import io.reactivex.SingleEmitter
import java.util.concurrent.ConcurrentHashMap

/**
 * The InMobi adapter. Each fullscreen ad type has a waterfall handler, built per cache call, and,
 * where the configuration gives an RTB placement, an RTB handler built at init, whose preload brings
 * the bid for the auction. Banners are waterfall only.
 */
@Keep
class InmobiProvider(
    private val dependencyFactory: DependencyFactory = DependencyFactory()
) : ProviderService, RealTimeBiddingProviderService {

    /**
     * This id is the key for the isRtbEnabled and placementIdFor lookups during init.
     */
    override val providerId: String = "inmobi"
    override val version: String = "9.2.1.9.0"

    private val log = Logger(InmobiProvider::class, LoggingPackage.AD_NET)

    /**
     * Set at the start of initWithProviderConfig, before the account check. cache and showBanner
     * need it once they create SDK objects.
     */
    private lateinit var context: Context

    /**
     * The latest waterfall cache per ad type, with its placement; a new one replaces the old.
     */
    private val waterfallHandlers: MutableMap<AdType, Pair<String, InmobiInterstitialHandler>> = ConcurrentHashMap()
    /**
     * Filled only in the init callback, with one entry per ad type that has a configured
     * placement. cacheBid and showBid reuse that same handler each time.
     */
    private val rtbHandlers: MutableMap<AdType, InmobiInterstitialHandler> = ConcurrentHashMap()

    /**
     * Rewarded videos report the reward outcome on dismissal; interstitials report none.
     */
    private val rewardHandlers: Map<AdType, InmobiRewardHandler> = mapOf(
        AdType.REWARDED_VIDEO to InmobiDefaultRewardHandler(),
        AdType.INTERSTITIAL to object : InmobiRewardHandler {}
    )

    /**
     * Reads the SDK's own flag, so it reflects whether the SDK is initialized rather than whether
     * this class ran init.
     */
    override val isInitialized: Boolean
        get() = InMobiSdk.isSDKInitialized()

    /**
     * UNKNOWN and NOT_APPLICABLE send nothing, so InMobi keeps its earlier consent.
     */
    override var gdprConsent: GDPRConsent = GDPRConsent.UNKNOWN
        set(value) {
            field = value
            // For example, GRANTED maps to true, which calls updateGdprConsent(true). NOT_GRANTED
            // sends false.
            when (value) {
                GDPRConsent.GRANTED -> true
                GDPRConsent.NOT_GRANTED -> false
                else -> null
            }?.let { updateGdprConsent(it) }
        }

    override var coppaStatus: CoppaStatus = CoppaStatus.UNKNOWN
        set(value) {
            field = value
            // Only CHILD_TREATMENT_TRUE marks the user age-restricted. Every other value, UNKNOWN
            // included, sends false.
            InMobiSdk.setIsAgeRestricted(value == CoppaStatus.CHILD_TREATMENT_TRUE)
        }

    /**
     * The consent last given, also handed to the SDK's init.
     */
    private var consentObject = dependencyFactory.createJSONObject()

    private fun updateGdprConsent(consent: Boolean) {
        // A fresh object replaces the old one, so the next init receives the latest consent.
        consentObject = dependencyFactory.createJSONObject().put(InMobiSdk.IM_GDPR_CONSENT_AVAILABLE, consent)
        InMobiSdk.updateGDPRConsent(consentObject)
    }

    override fun setHasGDPRConsent(status: Boolean) {
        gdprConsent = if (status) GDPRConsent.GRANTED else GDPRConsent.NOT_GRANTED
    }

    override fun setUserCantGiveGDPRConsent(status: Boolean) {
        // This sends a refusal to the SDK but leaves the gdprConsent field as it was. A false
        // argument changes nothing.
        if (status) {
            updateGdprConsent(false)
        }
    }

    override fun initWithProviderConfig(
        context: Context,
        adsConfig: AdsConfig,
        realTimeBiddingLogger: RealTimeBiddingLogger,
        regulationConsentReader: RegulationConsentReader,
        sessionService: SessionService
    ): Single<InitializationResult> {
        // Every outcome goes through onSuccess, with failures as InitializationResultFail. An
        // exception thrown inside this block, such as from a non-numeric RTB placement id, would
        // reach subscribers through RxJava's onError instead.
        return Single.create<InitializationResult> { emitter ->
            val config = adsConfig.providersConfiguration.inmobiConfig
            log.debug("initWithProviderConfig", mapOf("type" to LogType.SETUP, "config" to config))
            this.context = context

            // A missing inmobiConfig and an empty account id both end up here as
            // "missing-account-id".
            val accountId = config?.accountId ?: ""
            if (accountId.isEmpty()) {
                emitter.onSuccess(InitializationResultFail("missing-account-id"))
                return@create
            }

            // The consent is applied before InMobiSdk.init so that consentObject already holds it.
            // If the consent is UNKNOWN, the previous object is passed, which starts out empty.
            gdprConsent = regulationConsentReader.gdprConsent
            coppaStatus = regulationConsentReader.coppaStatus

            // The emitter completes inside this callback, so the Single waits for the SDK to
            // answer.
            InMobiSdk.init(context, accountId, consentObject) { error ->
                if (error != null) {
                    log.debug("init failed", mapOf("type" to LogType.SETUP, "error" to error.message))
                    emitter.onSuccess(InitializationResultFail(error.message ?: "inmobi init failed"))
                    return@init
                }
                // RTB handlers are preloaded now, so the first auction already finds a bid.
                if (adsConfig.isRtbEnabled(providerId)) {
                    // Only these two types are considered, and only those with a placement id get
                    // a handler. Running init again replaces the entries.
                    listOf(AdType.INTERSTITIAL, AdType.REWARDED_VIDEO).forEach { adType ->
                        adsConfig.placementIdFor(providerId, adType)?.let { placementId ->
                            val handler = dependencyFactory.createRTBInterstitialHandler(
                                adType, placementId, createInterstitial(placementId), realTimeBiddingLogger
                            )
                            // The handler is stored before preload so that hasBidCache and
                            // getProviderData can find it while the fetch is running.
                            rtbHandlers[adType] = handler
                            handler.preload()
                        }
                    }
                }
                emitter.onSuccess(InitializationResultSuccess())
            }
        }
    }

    /**
     * Each handler sets its own listener before it uses the ad, so the first one is a no-op.
     */
    private fun createInterstitial(placementId: String) =
        InMobiInterstitial(context, placementId.toLong(), object : InterstitialAdEventListener() {})

    /**
     * getValue throws for any type missing from rewardHandlers, BANNER among them. The banner
     * checks in cache and the null-handler checks in show and cacheBid keep BANNER from reaching
     * this call.
     */
    private fun rewardHandler(adType: AdType) = rewardHandlers.getValue(adType)

    // region Waterfall

    override fun cache(adType: AdType, placementId: String): Single<AdCacheResult> {
        return Single.create<AdCacheResult> { emitter ->
            log.debug("cache", mapOf("type" to LogType.AD_NET, "adType" to adType, "placementId" to placementId))
            // The banner check comes before the init check, so banners always fail with
            // BANNERS_NOT_SUPPORTED.
            if (adType == AdType.BANNER) {
                emitter.onSuccess(AdCacheResultProviderFail(BANNERS_NOT_SUPPORTED))
                return@create
            }
            if (!isInitialized) {
                emitter.onSuccess(AdCacheResultProviderFail("inmobi is not yet initialized"))
                return@create
            }
            // A new SDK interstitial and handler are built for every cache call, and placementId
            // must parse as a Long.
            val handler = dependencyFactory.createWaterfallInterstitialHandler(createInterstitial(placementId))
            // The entry is stored before loading and replaces any earlier entry for this type,
            // even one with another placement. hasCache for the old placement then returns false.
            waterfallHandlers[adType] = Pair(placementId, handler)
            load(handler, adType, emitter)
        }
    }

    private fun load(handler: InmobiInterstitialHandler, adType: AdType, emitter: SingleEmitter<AdCacheResult>) {
        // The reward handler instance is the same for every load of a type, so its flag is shared
        // across that type's loads.
        handler.load(InterstitialCacheListener(emitter, handler, rewardHandler(adType)))
    }

    /**
     * Banners load when shown, so they always count as cached.
     */
    override fun hasCache(adType: AdType, placementId: String): Boolean {
        if (adType == AdType.BANNER) {
            return true
        }
        // For example, after cache(INTERSTITIAL, "123"), hasCache(INTERSTITIAL, "456") returns
        // false because the stored placement differs.
        return waterfallHandler(adType, placementId)?.hasCache() ?: false
    }

    override fun show(adType: AdType, placementId: String, location: String): Observable<AdShowEvent> =
        show(adType, waterfallHandler(adType, placementId))

    /**
     * Returns null when the type was never cached or when the stored placement does not match.
     */
    private fun waterfallHandler(adType: AdType, placementId: String) =
        waterfallHandlers[adType]?.takeIf { it.first == placementId }?.second

    private fun show(adType: AdType, handler: InmobiInterstitialHandler?): Observable<AdShowEvent> {
        return Observable.create<AdShowEvent> { emitter ->
            log.debug("show", mapOf("type" to LogType.AD_NET, "adType" to adType))
            if (handler == null) {
                // A missing handler emits an error event and completes the stream, rather than
                // calling onError.
                emitter.onNext(AdShowEvent.viewError(if (adType == AdType.BANNER) BANNERS_NOT_SUPPORTED else MISSING_HANDLER))
                emitter.onComplete()
                return@create
            }
            // From here on, the show listener emits the events and completes the stream.
            handler.show(InterstitialShowListener(emitter, handler, rewardHandler(adType)))
        }
    }

    override fun showBanner(placementId: String, location: String, banner: Banner): Observable<AdShowEvent> {
        return Observable.create<AdShowEvent> {
            log.debug("showBanner", mapOf("type" to LogType.AD_NET, "placementId" to placementId))
            // This stream is never completed here. InmobiBanner and its listener complete it on
            // failure or on destroy.
            banner.addBannerView(InmobiBanner(context, placementId.toLong(), it))
        }
    }

    // endregion

    // region RTB

    override fun getProviderData(adType: AdType): BidRequestProviderData? =
        rtbHandlers[adType]?.getProviderData()

    /**
     * Returns false when init built no RTB handler for the type, for example when RTB is off or no
     * placement is configured.
     */
    override fun hasBidCache(adType: AdType): Boolean =
        rtbHandlers[adType]?.hasCache() ?: false

    override fun cacheBid(cacheBidParams: CacheBidParams): Single<AdCacheResult> {
        return Single.create<AdCacheResult> { emitter ->
            val adType = cacheBidParams.adType
            log.debug("cacheBid", mapOf("type" to LogType.AD_NET, "adType" to adType))
            val handler = rtbHandlers[adType]
            if (handler == null) {
                // Banners never have an RTB handler, so they fail with BANNERS_NOT_SUPPORTED.
                // Other types without a handler fail with MISSING_HANDLER.
                emitter.onSuccess(AdCacheResultProviderFail(if (adType == AdType.BANNER) BANNERS_NOT_SUPPORTED else MISSING_HANDLER))
                return@create
            }
            // Loads the handler built at init rather than a new one.
            load(handler, adType, emitter)
        }
    }

    override fun showBid(adType: AdType, location: String): Observable<AdShowEvent> =
        show(adType, rtbHandlers[adType])

    /**
     * Always emits one error event and then completes.
     */
    override fun showBannerBid(bannerShowBidParams: BannerShowBidParams): Observable<AdShowEvent> {
        return Observable.create<AdShowEvent> { emitter ->
            emitter.onNext(AdShowEvent.viewError(BANNERS_NOT_SUPPORTED))
            emitter.onComplete()
        }
    }

    // endregion
}
