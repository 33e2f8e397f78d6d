/*
 * Connects the Google Mobile Ads SDK to the ProviderService contract for interstitial, rewarded
 * video and banner ads. The instance is its own listener for both full-screen formats: cache
 * stores one pending SingleEmitter per ad type in currentAdsResult, and the SDK load callbacks
 * resolve it. show keeps its emitter in the shared showEmitter field, and later SDK callbacks push
 * view, click, reward and close events into it. initWithProviderConfig must run first, because it
 * sets the lateinit context that cache and showBanner use. Consent and COPPA tags are written into
 * the global MobileAds request configuration, so they reach every later ad request.
 */
package com.brirarix.libs.ads.adnets.admob

import android.content.Context
import android.os.Looper
import androidx.annotation.Keep
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.RequestConfiguration
import com.google.android.gms.ads.reward.RewardItem
import com.google.android.gms.ads.reward.RewardedVideoAd
import com.google.android.gms.ads.reward.RewardedVideoAdListener
import com.brirarix.ads.BannerView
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
import com.brirarix.libs.ads.core.domain.providers.InitializationResultSuccess
import com.brirarix.libs.ads.core.domain.providers.ProviderService
import com.brirarix.libs.ads.core.domain.regulations.CoppaStatus
import com.brirarix.libs.ads.core.domain.regulations.GDPRConsent
import com.brirarix.libs.ads.core.domain.regulations.RegulationConsentReader
import com.brirarix.libs.ads.core.domain.regulations.RegulationSupport
import com.brirarix.libs.ads.core.domain.session.SessionService
import com.brirarix.libs.ads.core.infrastructure.log.LogType
import com.brirarix.libs.ads.core.infrastructure.log.Logger
import com.brirarix.libs.ads.core.infrastructure.log.LoggingPackage
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.Single
import io.reactivex.SingleEmitter
import io.reactivex.android.schedulers.AndroidSchedulers

@Keep
class AdmobProvider @Keep constructor(
    private val dependencyFactory: DependencyFactory = DependencyFactory(),
    internal val testDeviceIdProvider: TestDeviceIdProvider = TestDeviceIdProvider()
) : ProviderService, RewardedVideoAdListener, AdListener() {
    override val version: String = "19.4.0.9.0"

    override val providerId: String
        get() = "admob"

    override fun initWithProviderConfig(
        context: Context,
        adsConfig: AdsConfig,
        realTimeBiddingLogger: RealTimeBiddingLogger,
        regulationConsentReader: RegulationConsentReader,
        sessionService: SessionService
    ): Single<InitializationResult> {
        // The Single succeeds only when MobileAds.initialize calls back, and that callback is the
        // only place it emits.
        return Single.create { emitter ->
            log.debug(
                "initWithProviderConfig",
                mapOf(
                    "type" to LogType.SETUP,
                    "config" to adsConfig.providersConfiguration.adMobConfig
                )
            )
            // Stored for cache and showBanner, which read this lateinit field and would throw if
            // called before initialization.
            this.context = context

            // Set the GDPR consent of the user
            gdprConsent = regulationConsentReader.gdprConsent

            // Set the test device
            val config = adsConfig.providersConfiguration.adMobConfig
            // Only FILL mode registers a test device; a null AdMob config compares as not equal,
            // so the request configuration is left as it is.
            if (config?.testMode == AdsProviderTestMode.FILL) {
                val deviceId = testDeviceIdProvider.getTestDeviceId(context)
                // toBuilder starts from the current global configuration, so child-directed and
                // under-age tags set earlier are kept alongside the test device id.
                val requestConfiguration = MobileAds.getRequestConfiguration().toBuilder()
                    .setTestDeviceIds(listOf(deviceId)).build()
                MobileAds.setRequestConfiguration(requestConfiguration)
            }

            MobileAds.initialize(context) {
                // isInitialized stays false until the SDK reports that initialization is complete,
                // even though this Single already exists.
                this.initialized = true
                emitter.onSuccess(InitializationResultSuccess())
            }
        }
    }

    override fun setHasGDPRConsent(status: Boolean) {
        // Only GRANTED or NOT_GRANTED can be set here; UNKNOWN comes only from the default or from
        // the consent reader during initialization.
        this.gdprConsent = if (status) {
            GDPRConsent.GRANTED
        } else {
            GDPRConsent.NOT_GRANTED
        }
    }

    /**
     * Starts as UNKNOWN until initialization or setHasGDPRConsent replaces it.
     */
    private var _gdprConsent: GDPRConsent = GDPRConsent.UNKNOWN

    /**
     * The COPPA string returns true; every other regulation name returns false.
     */
    override fun hasRegulationSupport(regulationSupport: String): Boolean {
        return when (regulationSupport) {
            RegulationSupport.COPPA -> true
            else -> false
        }
    }

    /**
     * Read each time an ad request is built in cache and showBanner, so a change affects later
     * loads, not ones already requested.
     */
    override var gdprConsent: GDPRConsent
        get() = _gdprConsent
        set(value) {
            _gdprConsent = value
            log.debug(
                "Setting GDPR consent to: $_gdprConsent",
            )
        }

    /**
     * Maps true to 1 and false to 0 on the global configuration, which all later ad requests use.
     */
    override fun setUserCantGiveGDPRConsent(status: Boolean) {
        val requestConfiguration = MobileAds.getRequestConfiguration().toBuilder()
            .setTagForUnderAgeOfConsent(if (status) 1 else 0).build()
        MobileAds.setRequestConfiguration(requestConfiguration)

        if (status) {
            // Re-reads the configuration just stored and warns only when the child-directed tag is
            // also set to 1.
            if (MobileAds.getRequestConfiguration().tagForChildDirectedTreatment == 1) {
                log.warning("The tags to enable the Child-directed setting and `Users under the age of consent` should not both simultaneously be set to true. The child-directed setting will take precedence.")
            }
        }
    }

    /**
     * Holds the newest cache emitter for each ad type with its placement id; a second cache call
     * for the same type replaces the entry, so load callbacks resolve only the latest request.
     */
    private val currentAdsResult: MutableMap<AdType, Pair<SingleEmitter<AdCacheResult>, String>> =
        mutableMapOf()
    private val log = Logger(AdmobProvider::class, LoggingPackage.AD_NET)

    internal var initialized = false
    /**
     * Replaced by a new object on every interstitial cache call, so hasCache and show always see
     * the most recent load.
     */
    internal lateinit var interstitialAd: InterstitialAd
    internal lateinit var rewardedAd: RewardedVideoAd
    internal lateinit var context: Context

    /**
     * Set by onRewarded, then read and reset in onRewardedVideoAdClosed, so each rewarded show
     * starts out unrewarded.
     */
    private var didRewardVideo = false

    /**
     * Each call overwrites the shared showEmitter, so only the most recent show receives the
     * listener events; after a successful show() the events come from the callbacks below, not
     * from this block.
     */
    override fun show(adType: AdType, placementId: String, location: String) =
        Observable.create<AdShowEvent> {
            log.debug(
                "show",
                mapOf(
                    "type" to LogType.AD_NET,
                    "adType" to adType,
                    "placementId" to placementId
                )
            )
            showEmitter = it

            when (adType) {
                AdType.BANNER -> {
                    // Banners are shown through showBanner, so this path returns an error event
                    // and completes at once.
                    showEmitter.onNext(AdShowEvent.viewError(DOES_NOT_SUPPORT_SHOWING_BANNERS_FROM_WATERFALLS))
                    showEmitter.onComplete()
                }
                AdType.INTERSTITIAL -> {
                    try {
                        // isLoaded is false while a load is pending or after it failed; if cache
                        // was never called, reading the lateinit field throws and the catch below
                        // reports it.
                        if (interstitialAd.isLoaded) {
                            interstitialAd.show()
                        } else {
                            showEmitter.onNext(AdShowEvent.viewError(NO_INTERSTITIAL_READY_TO_SHOW))
                            showEmitter.onComplete()
                        }
                    } catch (e: Throwable) {
                        // Any throwable, including access to an uninitialized ad field, becomes a
                        // view error followed by completion rather than an Rx error.
                        showEmitter.onNext(
                            AdShowEvent.viewError(
                                getFailedShowingAdErrorMessage(
                                    e,
                                    AdType.INTERSTITIAL
                                )
                            )
                        )
                        showEmitter.onComplete()
                    }
                }
                AdType.REWARDED_VIDEO -> {
                    try {
                        // Same check as for interstitials; the rewarded object exists only after a
                        // rewarded cache call.
                        if (rewardedAd.isLoaded) {
                            rewardedAd.show()
                        } else {
                            showEmitter.onNext(AdShowEvent.viewError(NO_VIDEO_READY_TO_SHOW))
                            showEmitter.onComplete()
                        }
                    } catch (e: Throwable) {
                        showEmitter.onNext(
                            AdShowEvent.viewError(
                                getFailedShowingAdErrorMessage(
                                    e,
                                    AdType.REWARDED_VIDEO
                                )
                            )
                        )
                        showEmitter.onComplete()
                    }
                }
            }
        }

    override fun showBanner(
        placementId: String,
        location: String,
        banner: Banner
    ): Observable<AdShowEvent> = Observable.create<AdShowEvent> {
        log.debug("showBanner", mapOf("type" to LogType.AD_NET, "placementId" to placementId))
        // A new banner view is created for each call and gets this observable's emitter, with an
        // ad request built from the current GDPR consent.
        val bannerView: BannerView = AdmobBanner(
            context,
            placementId,
            dependencyFactory.createAdRequest(gdprConsent),
            it
        )
        // The caller's banner container receives the view; the observable is left open for the
        // banner's own events.
        banner.addBannerView(bannerView)
    }

    override fun cache(adType: AdType, placementId: String): Single<AdCacheResult> =
        Single.create { em ->
            log.debug(
                "cache",
                mapOf("type" to LogType.AD_NET, "adType" to adType, "placementId" to placementId)
            )
            // Must be stored before loadAd starts, because the listener callbacks find the emitter
            // and placement only through this map.
            currentAdsResult[adType] = Pair(em, placementId)

            when (adType) {
                AdType.BANNER -> {
                    // Banner caching resolves at once with a failure value, not an Rx error.
                    em.onSuccess(AdCacheResultProviderFail("cannot cache banners"))
                }

                AdType.INTERSTITIAL -> {
                    // A fresh ad object is created for each cache call and the previous one is
                    // dropped.
                    interstitialAd = dependencyFactory.createInterstitialAd(context)
                    interstitialAd.adUnitId = placementId
                    // Pointing the listener at this instance routes onAdLoaded and
                    // onAdFailedToLoad to the INTERSTITIAL entry of currentAdsResult.
                    interstitialAd.adListener = this
                    interstitialAd.loadAd(dependencyFactory.createAdRequest(gdprConsent))
                }

                AdType.REWARDED_VIDEO -> {
                    rewardedAd = dependencyFactory.createRewardedVideoAd(context)
                    rewardedAd.rewardedVideoAdListener = this
                    // The placement id goes to loadAd instead of being stored on the ad object, so
                    // the loaded placement is tracked in currentRewardPlacement instead.
                    rewardedAd.loadAd(placementId, dependencyFactory.createAdRequest(gdprConsent))
                }
            }
        }

    override fun hasCache(adType: AdType, placementId: String): Boolean {
        fun internalHasCache(): Boolean {
            log.debug(
                "hasCache",
                mapOf("type" to LogType.AD_NET, "adType" to adType, "placementId" to placementId)
            )
            return when (adType) {
                // Banners always report as cached, since they are loaded when shown.
                AdType.BANNER -> true
                AdType.INTERSTITIAL -> {
                    if (!::interstitialAd.isInitialized) return false
                    // Both checks must pass: with "A" loaded, asking for "B" returns false.
                    interstitialAd.adUnitId == placementId && interstitialAd.isLoaded
                }
                AdType.REWARDED_VIDEO -> {
                    if (!::rewardedAd.isInitialized) return false
                    // currentRewardPlacement changes only on a successful rewarded load, so a
                    // placement that was requested but not loaded does not match.
                    currentRewardPlacement == placementId && rewardedAd.isLoaded
                }
            }
        }

        // Off the main thread, the check runs on the main thread and the caller blocks for its
        // result; on the main thread it runs directly, because blocking there while waiting on the
        // main-thread scheduler would never finish.
        return if (Looper.myLooper() != Looper.getMainLooper()) {
            Single.fromCallable(::internalHasCache).subscribeOn(AndroidSchedulers.mainThread()).blockingGet()
        } else {
            internalHasCache()
        }
    }

    override val isInitialized: Boolean
        get() = initialized

    /*
     * AdListener implementation
     */

    override fun onAdFailedToLoad(error: LoadAdError) {
        log.debug(
            "onAdFailedToLoad",
            mapOf(
                "type" to LogType.AD_NET,
                "error_code" to error.code,
                "error_message" to error.message
            )
        )
        // Load failures are delivered to the pending interstitial cache as a success-typed failure
        // value carrying the SDK code and message.
        currentAdsResult[AdType.INTERSTITIAL]?.first
            ?.onSuccess(AdCacheResultProviderFail("Error code: ${error.code}, message: ${error.message}"))
    }

    override fun onAdLoaded() {
        log.debug("onAdLoaded", mapOf("type" to LogType.AD_NET))
        super.onAdLoaded()
        // Resolves only the newest interstitial cache request; a missing entry is skipped by the
        // safe calls.
        currentAdsResult[AdType.INTERSTITIAL]?.first
            ?.onSuccess(AdCacheResultSuccess())
    }

    override fun onAdOpened() {
        log.debug("onAdOpened", mapOf("type" to LogType.AD_NET))
        super.onAdOpened()
        // The events below go to whichever emitter the latest show stored.
        showEmitter.onNext(AdShowEvent.viewStarted())
    }

    override fun onAdClicked() {
        log.debug("onAdClicked", mapOf("type" to LogType.AD_NET))
        super.onAdClicked()
        showEmitter.onNext(AdShowEvent.viewClicked())
    }

    override fun onAdClosed() {
        log.debug("onAdClosed", mapOf("type" to LogType.AD_NET))
        super.onAdClosed()
        // Interstitial close sends only viewClosed; reward events come solely from the rewarded
        // listener.
        showEmitter.onNext(AdShowEvent.viewClosed())
    }

    /*
     * RewardedVideoAdListener implementation
     */

    /**
     * Reports whether the user was rewarded, then reports the close.
     */
    override fun onRewardedVideoAdClosed() {
        log.debug("onRewardedVideoAdClosed", mapOf("type" to LogType.AD_NET))
        if (!didRewardVideo) {
            showEmitter.onNext(AdShowEvent.videoNotRewarded())
        } else {
            showEmitter.onNext(AdShowEvent.videoRewarded())
        }
        // Cleared before the close event, so a later show without onRewarded reports
        // videoNotRewarded.
        didRewardVideo = false
        showEmitter.onNext(AdShowEvent.viewClosed())
    }

    override fun onRewardedVideoAdLeftApplication() {
        log.debug("onRewardedVideoAdLeftApplication", mapOf("type" to LogType.AD_NET))
        // Leaving the application is reported as a click.
        showEmitter.onNext(AdShowEvent.viewClicked())
    }

    override fun onRewardedVideoAdLoaded() {
        log.debug("onRewardedVideoAdLoaded", mapOf("type" to LogType.AD_NET))
        // The placement is recorded only on success, which is what hasCache compares against for
        // rewarded video.
        currentAdsResult[AdType.REWARDED_VIDEO]?.let { (emitter, placementId) ->
            currentRewardPlacement = placementId
            emitter.onSuccess(AdCacheResultSuccess())
        }
    }

    override fun onRewardedVideoAdOpened() {
        log.debug("onRewardedVideoAdOpened", mapOf("type" to LogType.AD_NET))
        showEmitter.onNext(AdShowEvent.viewStarted())
    }

    /**
     * No event is emitted here; the reward outcome is decided by onRewarded alone.
     */
    override fun onRewardedVideoCompleted() {
        log.debug("onRewardedVideoCompleted", mapOf("type" to LogType.AD_NET))
    }

    override fun onRewarded(reward: RewardItem) {
        log.debug("onRewarded", mapOf("type" to LogType.AD_NET))
        // Only sets the flag; the reward is reported when the video closes, e.g. onRewarded then
        // close gives videoRewarded followed by viewClosed.
        didRewardVideo = true
    }

    override fun onRewardedVideoStarted() {
        log.debug("onRewardedVideoStarted", mapOf("type" to LogType.AD_NET))
    }

    override fun onRewardedVideoAdFailedToLoad(errorCode: Int) {
        log.debug(
            "onRewardedVideoAdFailedToLoad",
            mapOf("type" to LogType.AD_NET, "error" to errorCode)
        )
        // This SDK callback supplies only an integer code, so the failure message has no text
        // part.
        currentAdsResult[AdType.REWARDED_VIDEO]?.let {
            it.first.onSuccess(AdCacheResultProviderFail("Error code: $errorCode"))
        }
    }

    /*
     * Other properties
     */
    private lateinit var showEmitter: ObservableEmitter<AdShowEvent>
    /**
     * Empty until the first successful rewarded load sets it.
     */
    internal var currentRewardPlacement: String = ""

    /**
     * Sets the appropriate flags for coppa enabling.
     *
     * Setting it configures the SDK to apply the appropriate parameters
     * to ad requests.
     */
    override var coppaStatus: CoppaStatus
        set(value) = setCoppaConfiguration(value)
        get() = CoppaStatus.UNKNOWN

    /**
     * Reading coppaStatus always returns UNKNOWN; the chosen status is kept only in the global
     * MobileAds request configuration written here.
     */
    private fun setCoppaConfiguration(coppaStatus: CoppaStatus) {
        // TRUE maps to 1, FALSE to 0, and any other status to the SDK's unspecified constant.
        val childDirectedConfiguration = when (coppaStatus) {
            CoppaStatus.CHILD_TREATMENT_TRUE -> 1
            CoppaStatus.CHILD_TREATMENT_FALSE -> 0
            else -> RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_UNSPECIFIED
        }

        // Built from the current configuration, so the under-age-of-consent and test-device
        // settings survive.
        val configuration =
            MobileAds.getRequestConfiguration()
                .toBuilder()
                .setTagForChildDirectedTreatment(childDirectedConfiguration)
                .build()

        // Warn when both the under-age-of-consent and the child-directed tags are enabled
        if (childDirectedConfiguration == 1 && (configuration.tagForUnderAgeOfConsent == 1)) {
            log.warning("The tags to enable the Child-directed setting and `Users under the age of consent` should not both simultaneously be set to true. The child-directed setting will take precedence.")
        }

        // Applied after the warning check, so the warning does not stop the child-directed tag
        // from being set.
        MobileAds.setRequestConfiguration(configuration)
    }
}
