/*
 * Adapts the AppLovin SDK to the shared ProviderService contract: initialization, privacy flags,
 * caching and showing of interstitials and rewarded videos, and banner creation.
 * initWithProviderConfig has to run first. It stores the context, creates the SDK instance and
 * sets initialized, and cache refuses to work until that happens. cache loads an ad for a
 * placement and records it in one of two maps with a used flag set to false. hasCache reads those
 * maps, and show sets the flag to true before displaying, so each cached ad is shown at most once.
 * Every show call replaces the single shared showEmitter, so callbacks from an earlier show report
 * to the newest stream.
 */
package com.brirarix.libs.ads.adnets.applovin

import android.content.Context
import androidx.annotation.Keep
import com.applovin.adview.AppLovinIncentivizedInterstitial
import com.applovin.adview.AppLovinInterstitialAd
import com.applovin.sdk.AppLovinAd
import com.applovin.sdk.AppLovinAdClickListener
import com.applovin.sdk.AppLovinAdDisplayListener
import com.applovin.sdk.AppLovinAdLoadListener
import com.applovin.sdk.AppLovinAdType
import com.applovin.sdk.AppLovinAdVideoPlaybackListener
import com.applovin.sdk.AppLovinPrivacySettings
import com.applovin.sdk.AppLovinSdk
import com.applovin.sdk.AppLovinSdkConfiguration
import com.brirarix.libs.ads.core.domain.AdType
import com.brirarix.libs.ads.core.domain.auctions.RealTimeBiddingLogger
import com.brirarix.libs.ads.core.domain.banner.Banner
import com.brirarix.libs.ads.core.domain.configuration.AdsConfig
import com.brirarix.libs.ads.core.domain.configuration.AdsProviderTestMode
import com.brirarix.libs.ads.core.domain.providers.AdCacheResult
import com.brirarix.libs.ads.core.domain.providers.AdCacheResultProviderFail
import com.brirarix.libs.ads.core.domain.providers.AdCacheResultSuccess
import com.brirarix.libs.ads.core.domain.providers.AdShowEvent
import com.brirarix.libs.ads.core.domain.providers.InitializationResult
import com.brirarix.libs.ads.core.domain.providers.InitializationResultFail
import com.brirarix.libs.ads.core.domain.providers.InitializationResultSuccess
import com.brirarix.libs.ads.core.domain.providers.ProviderService
import com.brirarix.libs.ads.core.domain.regulations.CoppaStatus
import com.brirarix.libs.ads.core.domain.regulations.GDPRConsent
import com.brirarix.libs.ads.core.domain.regulations.Regulation
import com.brirarix.libs.ads.core.domain.regulations.RegulationConsentReader
import com.brirarix.libs.ads.core.domain.regulations.RegulationSupport
import com.brirarix.libs.ads.core.domain.session.SessionService
import com.brirarix.libs.ads.core.infrastructure.log.LogType
import com.brirarix.libs.ads.core.infrastructure.log.Logger
import com.brirarix.libs.ads.core.infrastructure.log.LoggingPackage
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.Scheduler
import io.reactivex.Single
import io.reactivex.SingleEmitter
import io.reactivex.schedulers.Schedulers
import org.json.JSONException

@Keep
class AppLovinProvider(
    internal val bridge: AppLovinBridge = AppLovinBridge(),
    private val scheduler: Scheduler = Schedulers.io()
) : ProviderService {

    override val providerId: String = "applovin"
    override val version = "10.3.2.9.0"

    /**
     * Set in initWithProviderConfig only when a key is present; showBanner and the cache helpers
     * use it, so they depend on that step having run.
     */
    internal lateinit var appLovinSdk: AppLovinSdk
    /**
     * Becomes true only in the SDK's initialization callback, not when the instance is created;
     * cache and isInitialized read it.
     */
    internal var initialized = false
    internal val log: Logger = Logger(AppLovinProvider::class, LoggingPackage.AD_NET)

    /**
     * Assigned at the start of initialization; the gdprConsent and coppaStatus setters pass it to
     * AppLovin, so it must be set before either setter runs.
     */
    internal lateinit var context: Context

    /**
     * Holds the emitter of the latest show call only; the listeners read it when they fire, not
     * when they are created.
     */
    private lateinit var showEmitter: ObservableEmitter<AdShowEvent>
    /**
     * Maps a placement to its loaded ad and a used flag. The flag is false after caching and true
     * once show has started displaying the ad. A new cache for the same placement overwrites the
     * entry.
     */
    private var loadedInterstitialAdsMap: MutableMap<String, Pair<AppLovinAd, Boolean>> = HashMap()
    /**
     * Same scheme for rewarded videos, but the entry is written as soon as preload starts, before
     * the load result arrives.
     */
    private var videoAdsMap: MutableMap<String, Pair<AppLovinIncentivizedInterstitial, Boolean>> =
        HashMap()

    override var gdprConsent: GDPRConsent = GDPRConsent.UNKNOWN
        set(status) {
            field = status
            log.debug("Setting GDPR consent to: $status")
            // GRANTED and NOT_GRANTED become true and false and are pushed to AppLovin; any other
            // value is stored but leaves the SDK consent setting unchanged.
            when (status) {
                GDPRConsent.GRANTED -> true
                GDPRConsent.NOT_GRANTED -> false
                else -> null
            }?.let { consent ->
                AppLovinPrivacySettings.setHasUserConsent(consent, context)
            }
        }

    override var coppaStatus: CoppaStatus = CoppaStatus.UNKNOWN
        set(status) {
            field = status
            // Only CHILD_TREATMENT_TRUE marks the user as age restricted; every other status,
            // including UNKNOWN, sends false.
            val coppa: Boolean = (status == CoppaStatus.CHILD_TREATMENT_TRUE)
            AppLovinPrivacySettings.setIsAgeRestrictedUser(coppa, context)
        }

    override fun hasRegulationSupport(regulationSupport: String): Boolean {
        // COPPA is the only regulation reported as supported; any other string gives false.
        return regulationSupport == RegulationSupport.COPPA
    }

    @Throws(JSONException::class)
    override fun setRegulationStatus(regulation: Regulation, regulationState: Boolean) {
        super.setRegulationStatus(regulation, regulationState)
    }

    override fun initWithProviderConfig(
        context: Context,
        adsConfig: AdsConfig,
        realTimeBiddingLogger: RealTimeBiddingLogger,
        regulationConsentReader: RegulationConsentReader,
        sessionService: SessionService
    ): Single<InitializationResult> {
        // The work runs on subscribe. Failures come back through onSuccess with a fail result, not
        // onError, and success waits for the SDK callback.
        return Single.create<InitializationResult> { emitter ->
            log.debug(
                "initWithProviderConfig",
                mapOf(
                    "type" to LogType.SETUP,
                    "config" to adsConfig.providersConfiguration.appLovinConfig
                )
            )

            this.context = context

            // A missing config and a missing key both become an empty string, which fails
            // initialization before the SDK is touched.
            val apiKey = adsConfig.providersConfiguration.appLovinConfig?.key ?: ""
            if (apiKey.isEmpty()) {
                emitter.onSuccess(InitializationResultFail("missing-applovin-key"))
                return@create
            }

            appLovinSdk = this.bridge.getAppLovinSdkInstance(apiKey, context)

            // This runs after the SDK instance exists and the context is set, so the gdprConsent
            // setter can push the value to AppLovin.
            gdprConsent = regulationConsentReader.gdprConsent

            val appLovinConfig = adsConfig.providersConfiguration.appLovinConfig
            // In FILL test mode the device's advertising id, when there is one, is registered as
            // an AppLovin test device; a null id skips this step.
            if (appLovinConfig?.testMode == AdsProviderTestMode.FILL) {
                val idfa = bridge.getIdForAdvertisingService(context).idfa
                if (idfa != null) {
                    val settings = appLovinSdk.settings
                    settings.setTestDeviceAdvertisingIds(listOf(idfa))
                    log.debug("Include this device IDFA: $idfa to the AppLovin SDK test devices list")
                }
            }

            appLovinSdk.initializeSdk(object : AppLovinSdk.SdkInitializationListener {
                override fun onSdkInitialized(configuration: AppLovinSdkConfiguration) {
                    // initialized changes only here, so cache calls subscribed before this
                    // callback get the not-initialized failure.
                    initialized = true
                    log.debug("sdk init complete", mapOf("type" to LogType.SETUP))
                    emitter.onSuccess(InitializationResultSuccess())
                }
            })
        }
    }

    override fun setHasGDPRConsent(status: Boolean) {
        // Goes through the gdprConsent setter, so the value is also pushed to AppLovin.
        gdprConsent = if (status) {
            GDPRConsent.GRANTED
        } else {
            GDPRConsent.NOT_GRANTED
        }
    }

    override fun setUserCantGiveGDPRConsent(status: Boolean) {
        // Only true has an effect, forcing AppLovin consent to false. False leaves the current
        // setting, and gdprConsent itself never changes here.
        if (status) {
            AppLovinPrivacySettings.setHasUserConsent(false, context)
        }
    }

    override fun cache(adType: AdType, placementId: String): Single<AdCacheResult> {
        // The block runs on the injected scheduler (io by default) because of the subscribeOn
        // below, and the initialized check happens at that moment.
        return Single.create<AdCacheResult> { emitter ->
            log.debug(
                "cache",
                mapOf(
                    "type" to LogType.AD_NET,
                    "adType" to adType,
                    "placementId" to placementId
                )
            )

            if (!initialized) {
                emitter.onSuccess(
                    AdCacheResultProviderFail("applovin is not yet initialized")
                )
                return@create
            }

            // The when covers every AdType. Banners are built in showBanner, so caching one is
            // reported as a provider failure.
            when (adType) {
                AdType.INTERSTITIAL -> cacheInterstitial(placementId, emitter)
                AdType.REWARDED_VIDEO -> cacheVideo(placementId, emitter)
                AdType.BANNER -> emitter.onSuccess(
                    AdCacheResultProviderFail(
                        "cache should not be called for Banner type"
                    )
                )
            }
        }.subscribeOn(scheduler)
    }

    override fun hasCache(adType: AdType, placementId: String): Boolean {
        log.debug(
            "hasCache",
            mapOf(
                "type" to LogType.AD_NET,
                "adType" to adType,
                "placementId" to placementId
            )
        )

        return when (adType) {
            AdType.INTERSTITIAL -> hasInterstitialAvailable(placementId)
            AdType.REWARDED_VIDEO -> hasVideoAvailable(placementId)
            // Banners need no cache, so they always count as available.
            AdType.BANNER -> true
        }
    }

    override fun show(adType: AdType, placementId: String, location: String): Observable<AdShowEvent> {
        return Observable.create<AdShowEvent> {

            log.debug(
                "show",
                mapOf(
                    "type" to LogType.AD_NET,
                    "adType" to adType,
                    "placementId" to placementId
                )
            )

            // Replaced before dispatching, so the interstitial and video listeners created below
            // report to this subscriber.
            this.showEmitter = it

            when (adType) {
                AdType.INTERSTITIAL -> showInterstitial(placementId)
                AdType.REWARDED_VIDEO -> showVideo(placementId)
                // Waterfall banners are refused with an error event and then completion.
                AdType.BANNER -> {
                    it.onNext(
                        AdShowEvent.viewError(
                            DOES_NOT_SUPPORT_SHOWING_BANNERS_FROM_WATERFALLS
                        )
                    )
                    it.onComplete()
                }
            }
        }
    }

    override fun showBanner(placementId: String, location: String, banner: Banner): Observable<AdShowEvent> {
        return Observable.create<AdShowEvent> {
            log.debug(
                "showBanner",
                mapOf(
                    "type" to LogType.AD_NET,
                    "placementId" to placementId
                )
            )

            // The banner gets this subscriber's emitter directly and does not touch showEmitter.
            // It needs appLovinSdk and context from initialization.
            banner.addBannerView(AppLovinBanner(context, appLovinSdk, placementId, it))
        }
    }

    override val isInitialized: Boolean get() = initialized

    // INTERSTITIALS

    private fun cacheInterstitial(
        placementId: String,
        emitter: SingleEmitter<AdCacheResult>
    ) {
        log.debug(
            "cacheInterstitial",
            mapOf(
                "type" to LogType.AD_NET,
                "placementId" to placementId
            )
        )
        // Ads are stored only on success; a failed load leaves any earlier entry for the placement
        // as it was.
        appLovinSdk.adService.loadNextAdForZoneId(
            placementId,
            object : AppLovinAdLoadListener {
                override fun adReceived(appLovinAd: AppLovinAd) {
                    log.debug(
                        "adReceived",
                        mapOf(
                            "type" to LogType.AD_NET,
                            "placementId" to placementId
                        )
                    )
                    // Overwrites any earlier ad for this placement and resets its used flag, so
                    // hasCache reports it as available again.
                    loadedInterstitialAdsMap[placementId] = Pair(appLovinAd, false)
                    emitter.onSuccess(AdCacheResultSuccess())
                }

                override fun failedToReceiveAd(errorCode: Int) {
                    log.debug(
                        "failedToReceiveAd",
                        mapOf(
                            "type" to LogType.AD_NET,
                            "placementId" to placementId,
                            "error" to errorCode
                        )
                    )
                    emitter.onSuccess(
                        AdCacheResultProviderFail(
                            "placement $placementId, error: $errorCode"
                        )
                    )
                }
            }
        )
    }

    /**
     * For example, no entry gives false, (ad, false) gives true, and (ad, true) after a show gives
     * false.
     */
    private fun hasInterstitialAvailable(placementId: String): Boolean {
        val interstitialAd = getLoadedInterstitialAd(placementId) ?: return false
        return !interstitialAd.second
    }

    private fun showInterstitial(placementId: String) {
        // The error is followed by completion, so the stream ends without any view events.
        if (!hasInterstitialAvailable(placementId)) {
            showEmitter.onNext(AdShowEvent.viewError(NO_INTERSTITIAL_READY_TO_SHOW))
            showEmitter.onComplete()
            return
        }

        val appLovinAdAndState = loadedInterstitialAdsMap[placementId]
        if (appLovinAdAndState != null) {
            // Marked as used before displaying, so a second show or hasCache for this placement
            // fails until cache runs again.
            loadedInterstitialAdsMap[placementId] = Pair(appLovinAdAndState.first, true)
        }
        val interstitialAd = AppLovinInterstitialAd.create(appLovinSdk, context)
        interstitialAd.setAdDisplayListener(object : AppLovinAdDisplayListener {
            override fun adHidden(appLovinAd: AppLovinAd) {
                log.debug(
                    "adHidden",
                    mapOf("type" to LogType.AD_NET, "placementId" to placementId)
                )
                showEmitter.onNext(AdShowEvent.viewClosed())
            }

            override fun adDisplayed(appLovinAd: AppLovinAd) {
                log.debug("adDisplayed", mapOf("type" to LogType.AD_NET, "placementId" to placementId))
                // Only REGULAR ads emit viewStarted and viewClicked; other types are only logged.
                // adHidden emits viewClosed but does not complete the stream.
                if (appLovinAd.type == AppLovinAdType.REGULAR) {
                    showEmitter.onNext(AdShowEvent.viewStarted())
                }
            }
        })
        interstitialAd.setAdClickListener(object : AppLovinAdClickListener {
            override fun adClicked(appLovinAd: AppLovinAd?) {
                log.debug("adClicked", mapOf("type" to LogType.AD_NET, "placementId" to placementId))
                if (appLovinAd != null && appLovinAd.type == AppLovinAdType.REGULAR) {
                    showEmitter.onNext(AdShowEvent.viewClicked())
                }
            }
        })
        val loadedInterstitialAd = getLoadedInterstitialAd(placementId)
        // Reads again the entry marked as used above and renders its stored ad.
        interstitialAd.showAndRender(loadedInterstitialAd?.first)
    }

    private fun getLoadedInterstitialAd(placementId: String) =
        this.loadedInterstitialAdsMap[placementId]


    // VIDEOS

    private fun cacheVideo(placementId: String, emitter: SingleEmitter<AdCacheResult>) {
        log.debug("cacheVideo", mapOf("type" to LogType.AD_NET, "placementId" to placementId))
        // Each cache call creates a new rewarded object, which replaces any earlier one for the
        // placement.
        val rewardedVideo = AppLovinIncentivizedInterstitial.create(placementId, appLovinSdk)
        rewardedVideo.preload(object : AppLovinAdLoadListener {
            override fun adReceived(appLovinAd: AppLovinAd) {
                log.debug("adReceived", mapOf("type" to LogType.AD_NET, "placementId" to placementId))
                emitter.onSuccess(AdCacheResultSuccess())
            }

            override fun failedToReceiveAd(errorCode: Int) {
                log.debug("failedToReceiveAd", mapOf("type" to LogType.AD_NET, "placementId" to placementId))
                emitter.onSuccess(AdCacheResultProviderFail("placement $placementId, error: $errorCode"))
            }
        })
        // Stored right away with the used flag false, while the load result arrives through the
        // listener. The isAdReadyToDisplay check in hasVideoAvailable covers the time before the
        // load finishes and the case where it fails.
        videoAdsMap[placementId] = Pair(rewardedVideo, false)
    }

    private fun hasVideoAvailable(placementId: String): Boolean {
        val video = getVideoAdForPlacement(placementId)
        // Three conditions must hold: an entry exists, the SDK says it is ready, and it has not
        // been shown. For example, a cached placement whose load failed has an entry but is not
        // ready, so this gives false.
        return video != null && video.first.isAdReadyToDisplay && !video.second
    }

    private fun showVideo(placementId: String) {

        if (!hasVideoAvailable(placementId)) {
            log.debug(
                "showVideo, no video cached",
                mapOf(
                    "type" to LogType.AD_NET,
                    "placementId" to placementId
                )
            )
            showEmitter.onNext(AdShowEvent.viewError(NO_VIDEO_READY_TO_SHOW))
            showEmitter.onComplete()
            return
        }

        val appLovinAdAndState = videoAdsMap[placementId]
        if (appLovinAdAndState != null) {
            // Marked as used before show, so repeated show calls get NO_VIDEO_READY_TO_SHOW until
            // the next cache.
            videoAdsMap[placementId] = Pair(appLovinAdAndState.first, true)
        }
        val loadedVideoAd = getVideoAdForPlacement(placementId)
        val videoPlaybackListener = object : AppLovinAdVideoPlaybackListener {
            override fun videoPlaybackEnded(
                appLovinAd: AppLovinAd,
                percentViewed: Double,
                fullyWatched: Boolean
            ) {
                log.debug(
                    "videoPlaybackEnded",
                    mapOf(
                        "type" to LogType.AD_NET, "placementId" to placementId,
                        "fullyWatched" to fullyWatched
                    )
                )
                // For INCENTIVIZED ads, fullyWatched decides whether videoRewarded or
                // videoNotRewarded is sent, and viewClosed always follows. The stream is not
                // completed here.
                if (appLovinAd.type == AppLovinAdType.INCENTIVIZED) {
                    if (fullyWatched) {
                        showEmitter.onNext(AdShowEvent.videoRewarded())
                    } else {
                        showEmitter.onNext(AdShowEvent.videoNotRewarded())
                    }
                    showEmitter.onNext(AdShowEvent.viewClosed())
                }
            }

            override fun videoPlaybackBegan(appLovinAd: AppLovinAd) {
                log.debug(
                    "videoPlaybackBegan",
                    mapOf("type" to LogType.AD_NET, "placementId" to placementId)
                )
                if (appLovinAd.type == AppLovinAdType.INCENTIVIZED) {
                    showEmitter.onNext(AdShowEvent.viewStarted())
                }
            }
        }
        val adClickListener = object : AppLovinAdClickListener {

            override fun adClicked(appLovinAd: AppLovinAd?) {
                log.debug(
                    "video clicked",
                    mapOf("type" to LogType.AD_NET, "placementId" to placementId)
                )
                if (appLovinAd != null && appLovinAd.type == AppLovinAdType.INCENTIVIZED) {
                    showEmitter.onNext(AdShowEvent.viewClicked())
                }
            }
        }

        // Only the playback and click listeners are passed; the two nulls leave the reward and
        // display callbacks unset.
        loadedVideoAd?.first?.show(
            context,
            null,
            videoPlaybackListener,
            null,
            adClickListener
        )
    }

    private fun getVideoAdForPlacement(placementId: String): Pair<AppLovinIncentivizedInterstitial, Boolean>? {
        // Behaves like a plain map lookup: a placement with no entry gives null.
        return if (videoAdsMap.containsKey(placementId)) {
            videoAdsMap[placementId]
        } else {
            null
        }
    }

}
