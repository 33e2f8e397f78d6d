/*
 * Assembles the ads SDK and swaps in a new one whenever a configuration is applied. The
 * constructor sets the shared delivery context, picks a device info service, registers process
 * lifecycle observers and starts the configuration analytics logger. build() installs the client
 * listeners and returns an SdkProxy, which must exist before loadProxyAndInitialize or reloadProxy
 * run. A load takes the fetched configuration, or the stored fallback if the fetch fails, and
 * passes it to reloadProxy. reloadProxy stops the current SDK, turns battery tracking on or off,
 * then builds and initializes an ads-off controller or a fully wired controller and sets it on the
 * proxy.
 */
package com.brirarix.libs.ads.core.delivery

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.ProcessLifecycleOwner
import com.google.gson.Gson
import com.brirarix.ads.BannerEventListener
import com.brirarix.ads.InterstitialEventListener
import com.brirarix.ads.RewardedEventListener
import com.brirarix.libs.ads.core.actions.InitializeEventListeners
import com.brirarix.libs.ads.core.actions.NotifyToClientListeners
import com.brirarix.libs.ads.core.domain.AdType
import com.brirarix.libs.ads.core.domain.UUIDGenerator
import com.brirarix.libs.ads.core.domain.analytics.AnalyticsLogger
import com.brirarix.libs.ads.core.domain.analytics.AnalyticsParamsMapper
import com.brirarix.libs.ads.core.domain.analytics.AnalyticsRepository
import com.brirarix.libs.ads.core.domain.analytics.AndroidSDKVersionService
import com.brirarix.libs.ads.core.domain.analytics.SDKVersionService
import com.brirarix.libs.ads.core.domain.configuration.AdsConfig
import com.brirarix.libs.ads.core.domain.configuration.AdsConfigFallbackRepo
import com.brirarix.libs.ads.core.domain.configuration.AdsConfigSource
import com.brirarix.libs.ads.core.domain.configuration.CadsAnalyticsLogger
import com.brirarix.libs.ads.core.domain.configuration.CadsBaseParamsAnalyticsMapper
import com.brirarix.libs.ads.core.domain.configuration.ConfigurationReloaderService
import com.brirarix.libs.ads.core.domain.configuration.ConfigurationService
import com.brirarix.libs.ads.core.domain.configuration.GetAdsConfig
import com.brirarix.libs.ads.core.domain.configuration.GetAdsConfigurationResponseFail
import com.brirarix.libs.ads.core.domain.configuration.GetAdsConfigurationResponseSuccess
import com.brirarix.libs.ads.core.domain.configuration.InitializeConfigurationReloader
import com.brirarix.libs.ads.core.domain.events.DisplayTracker
import com.brirarix.libs.ads.core.domain.events.EventBus
import com.brirarix.libs.ads.core.domain.events.LifeCycleEvent
import com.brirarix.libs.ads.core.domain.events.LifeCycleState
import com.brirarix.libs.ads.core.domain.lifecycle.LifecycleListener
import com.brirarix.libs.ads.core.domain.lifecycle.LifecycleNotifier
import com.brirarix.libs.ads.core.domain.listeners.AdListenersRepository
import com.brirarix.libs.ads.core.domain.policies.AdPolicy
import com.brirarix.libs.ads.core.domain.regulations.CoppaStatus
import com.brirarix.libs.ads.core.domain.regulations.GDPRConsent
import com.brirarix.libs.ads.core.domain.session.SessionService
import com.brirarix.libs.ads.core.infrastructure.AndroidInternetConnectionServiceFactory
import com.brirarix.libs.ads.core.infrastructure.DefaultUUIDGenerator
import com.brirarix.libs.ads.core.infrastructure.configuration.AdsConfigRepository
import com.brirarix.libs.ads.core.infrastructure.context.DeliveryContext
import com.brirarix.libs.ads.core.infrastructure.device.AndroidDeviceInfoService
import com.brirarix.libs.ads.core.infrastructure.device.CachingDeviceInfoService
import com.brirarix.libs.ads.core.infrastructure.device.DefaultIdForAdvertisingService
import com.brirarix.libs.ads.core.infrastructure.device.DeviceInfoService
import com.brirarix.libs.ads.core.infrastructure.device.LocationService
import com.brirarix.libs.ads.core.infrastructure.device.ReachabilityService
import com.brirarix.libs.ads.core.infrastructure.device.battery.BatteryInfoService
import com.brirarix.libs.ads.core.infrastructure.device.memory.DeviceMemoryService
import com.brirarix.libs.ads.core.infrastructure.device.time.Timer
import com.brirarix.libs.ads.core.infrastructure.providers.ProviderFactory
import com.brirarix.libs.ads.core.utils.DependencyInjectionWiring
import com.brirarix.libs.ads.core.utils.RxUtils
import io.reactivex.Completable
import io.reactivex.Single
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Only code in the same module can construct it; when deviceInfoServiceStub is given, it replaces
 * the caching Android device info service built in init.
 */
class AdsBuilder internal constructor(
        private val configurationService: ConfigurationService,
        private val sessionService: SessionService,
        private val adsConfigFallbackRepo: AdsConfigFallbackRepo,
        private val eventBus: EventBus,
        private val timer: Timer,
        private val gdprConsentStatus: GDPRConsent,
        private val coppaStatus: CoppaStatus,
        private var context: Context,
        private val deviceInfoServiceStub: DeviceInfoService? = null,
        private val analyticsRepository: AnalyticsRepository,
        private val lifecycleListener: LifecycleListener,
        private val gson: Gson,
        private val providerFactory: ProviderFactory,
        private val adsConfigRepository: AdsConfigRepository,
        private val batteryInfoService: BatteryInfoService
) {

    /**
     * These stay null unless something assigns them; build() then substitutes the default
     * listeners.
     */
    private var bannerListener: BannerEventListener? = null
    private var interstitialEventListener: InterstitialEventListener? = null
    private var rewardedEventListener: RewardedEventListener? = null
    /**
     * When left null, InitializeConfigurationReloader receives null on every build.
     */
    private var configurationReloader: ConfigurationReloaderService? = null

    /**
     * Starts as the disabled configuration and is overwritten by each load and each buildSdk, so
     * appliedConfig reports the configuration last applied.
     */
    private var adsConfig: AdsConfig = AdsConfig.disabledConfig()
    private var adsConfigSource: AdsConfigSource = AdsConfigSource.unknown
    val appliedConfig get() = adsConfig
    
    /**
     * Read on every full build, so a list set after build() takes effect at the next reload.
     */
    private var policies: List<AdPolicy> = ArrayList()

    /**
     * The lazy services are created once per builder and shared by every SDK this builder creates
     * across reloads.
     */
    private val externalListenersRepository by lazy { AdListenersRepository() }
    private val displayTracker: DisplayTracker by lazy { DisplayTracker(eventBus) }
    private val getAdsConfig: GetAdsConfig by lazy { GetAdsConfig(adsConfigRepository) }
    /**
     * Its subscription is added to the shared subscriptions in the ads-off branch of buildSdk; in
     * the full branch it is handed to the wiring.
     */
    private val initializeEventListeners: InitializeEventListeners by lazy {
        InitializeEventListeners(NotifyToClientListeners(eventBus.asObservable(), externalListenersRepository))
    }
    private val uuidGenerator: UUIDGenerator by lazy { DefaultUUIDGenerator() }
    private val sdkVersionService: SDKVersionService by lazy { AndroidSDKVersionService() }

    private val deviceInfoService: DeviceInfoService
    private val analyticsLogger: AnalyticsLogger

    /**
     * Order matters: the context is set first, then the device info service is chosen, and both
     * loggers are created after that because they read deviceInfoService.
     */
    init {
        // The device info service reads the context from DeliveryContext, so it must be set first
        DeliveryContext.context = context
        deviceInfoService = deviceInfoServiceStub
                ?: cachingDeviceInfoService()

        // Throws from the constructor if the main looper will not accept the registration.
        registerLifecycleNotifier()
        configureCadsAnalyticsLogger()
        // In this class the logger is started only when an ads-disabled configuration is built.
        analyticsLogger = AnalyticsLogger(
                analyticsRepository,
                eventBus.asObservable(),
                AnalyticsParamsMapper(deviceInfoService, sessionService, adsConfigSource, adsConfig, timer,
                        sdkVersionService,
                        null,
                        gson
                )
        )

    }

    /**
     * Fluent setter; it must be called before the first full build, because only that build passes
     * the reloader on.
     */
    fun configurationReloader(configurationReloaderService: ConfigurationReloaderService): AdsBuilder {
        this.configurationReloader = configurationReloaderService
        return this
    }

    /**
     * Fluent setter that replaces the whole list instead of appending to it.
     */
    fun withPolicies(policies: List<AdPolicy>): AdsBuilder {
        this.policies = policies
        return this
    }

    /**
     * Nothing runs until the Completable is subscribed; it completes once the new SDK has
     * initialized and been set on the proxy.
     */
    fun loadProxyAndInitialize(): Completable =
            configurationService.getAdsConfiguration().flatMapCompletable {
                // A success is saved under the "9.0.0" key, so a later failed fetch can read it
                // back from that key; a failure reads that entry and also saves it to
                // adsConfigRepository. Any other response type throws, and the Completable fails.
                val (adsConfig, adsConfigSource) = when (it) {
                    is GetAdsConfigurationResponseSuccess -> {
                        adsConfigFallbackRepo.store("9.0.0", it.adsConfig)
                        Pair(it.adsConfig, AdsConfigSource.cads)
                    }
                    is GetAdsConfigurationResponseFail ->
                        Pair(adsConfigFallbackRepo["9.0.0"].also { adsConfigRepository.save(it) }, AdsConfigSource.localDisk)
                    else -> error("if you are reading this, then you should extend this when-case with the new class that was added")
                }
                
                // Both fields are assigned before the reload starts, so appliedConfig already
                // shows the new configuration while the SDK is still initializing.
                this@AdsBuilder.adsConfig = adsConfig
                this@AdsBuilder.adsConfigSource = adsConfigSource
                reloadProxy(this@AdsBuilder.adsConfig, this@AdsBuilder.adsConfigSource)
            }

    /**
     * The Single emits only when initialize runs its Runnable; if the callback never fires, the
     * reload never completes.
     */
    private fun initializeSdk(adsConfig: AdsConfig, adsConfigSource: AdsConfigSource): Single<BriraRixAdsSdk> =
            Single.just(adsConfig)
                    .flatMap { config -> buildSdk(config, adsConfigSource) }
                    .flatMap { newSdk ->
                        Single.create<BriraRixAdsSdk> {
                            newSdk.initialize(Runnable { it.onSuccess(newSdk) })
                        }
                    }

    /**
     * Stops the current proxy and sets a new SDK on it once that SDK has finished initializing.
     */
    fun reloadProxy(adsConfig: AdsConfig, adsConfigSource: AdsConfigSource): Completable {
        // The flag is read before stop(). The first reload finds no SDK, so the configuration
        // analytics logger started in init is not started a second time.
        val replacesAnSdk = sdkProxy!!.getCurrentSdk() != null
        sdkProxy!!.stop()
        // Stopping an SDK disposes every subscription, the configuration analytics logger's too
        if (replacesAnSdk) configureCadsAnalyticsLogger()
        // Battery tracking runs only when ads are enabled and the feature flag is on; both other
        // cases stop it.
        if (adsConfig.adsDisabled()) {
            batteryInfoService.stop()
        } else if (adsConfig.features.batteryInfoTrackingActive) {
            batteryInfoService.start()
        } else {
            batteryInfoService.stop()
        }
        
        // The proxy is stopped at once, but the new SDK is set only after it finishes
        // initializing.
        return initializeSdk(adsConfig, adsConfigSource).flatMapCompletable { newSdk ->
            Completable.fromCallable {
                // Throws NullPointerException if build() has not run.
                sdkProxy!!.setCurrentSdk(newSdk)
            }
        }
    }

    private var sdkProxy: SdkProxy? = null

    /**
     * Sets the listeners before the proxy is created, so that every SDK the proxy later holds sees
     * them in DeliveryContext.
     */
    fun build(): BriraRixAdsSdk {
        registerListenersOrSetADefaultOne()
        sdkProxy = SdkProxy(this, externalListenersRepository)
        return sdkProxy!!
    }

    /**
     * Only the first SDK built starts the reloader: its subscription outlives each SDK, so starting
     * it again on every reload would pile up timers and listeners.
     */
    private val reloaderStarted = AtomicBoolean(false)
    /**
     * Each read builds a new InitializeConfigurationReloader; getAndSet passes the reloader only
     * on the first read and null afterwards. Only the full branch of buildSdk reads it, so with
     * disabled, then enabled, then enabled configs, the second build gets the reloader and the
     * third gets null.
     */
    private val initializeConfigurationReloader: InitializeConfigurationReloader
        get() = InitializeConfigurationReloader(configurationReloader.takeIf { !reloaderStarted.getAndSet(true) }, this)

    /**
     * Runs on subscription and assigns adsConfig again, so a direct reloadProxy call updates
     * appliedConfig too, but not adsConfigSource.
     */
    private fun buildSdk(adsConfig: AdsConfig, adsConfigSource: AdsConfigSource): Single<BriraRixAdsSdk> {
        return Single.fromCallable {
            this@AdsBuilder.adsConfig = adsConfig
            // A disabled configuration creates no wiring and sends no willInitialize event.
            if (adsConfig.adsDisabled()) {
                RxUtils.addToSubscriptions(
                        initializeEventListeners().subscribe()
                )
                analyticsLogger.start()
                return@fromCallable AdsOffController(
                        adListenersRepository = externalListenersRepository,
                        analyticsRepository = analyticsRepository,
                        displayTracker = displayTracker,
                        getAdsConfig = getAdsConfig,
                        uuidGenerator = uuidGenerator)
            }

            // The wiring is rebuilt on every full build, while the lazy shared services above are
            // reused; it also gets a new internet connection service each time.
            val wiring = DependencyInjectionWiring(
                    adsConfig = adsConfig,
                    sessionService = sessionService,
                    initializeConfigurationReloader = initializeConfigurationReloader,
                    analyticsRepository = analyticsRepository,
                    adsConfigurationSource = adsConfigSource,
                    eventBus = eventBus,
                    timer = timer,
                    gdprConsentStatus = gdprConsentStatus,
                    coppaStatus = coppaStatus,
                    policies = policies,
                    deviceInfoService = deviceInfoService,
                    gson = gson,
                    providerFactory = providerFactory,
                    internetConnectionService = AndroidInternetConnectionServiceFactory().create(context),
                    displayTracker = displayTracker,
                    getAdsConfig = getAdsConfig,
                    initializeEventListeners = initializeEventListeners,
                    uuidGenerator = uuidGenerator,
                    sdkVersionService = sdkVersionService)

            // Posted on the bus before the controller exists, so subscribers see willInitialize
            // ahead of anything the controller emits.
            eventBus.onNext(
                    LifeCycleEvent(LifeCycleState.willInitialize))

            // The display services are passed as lambdas, so the wiring creates them when the
            // lambda is called, not here.
            AdsController(
                    bannerRotationService = wiring.bannerRotationService,
                    displayInterstitialAd = { wiring.getDisplayAdService(AdType.INTERSTITIAL) },
                    displayVideoAd = { wiring.getDisplayAdService(AdType.REWARDED_VIDEO) },
                    start = wiring.initializer,
                    sessionService = sessionService,
                    regulationConsentService = wiring.regulationsConsentStatusService,
                    adListenersRepository = externalListenersRepository,
                    adPolicyRepository = wiring.adPoliciesRepository,
                    analyticsRepository = analyticsRepository,
                    mergeWaterfallService = wiring.mergeWaterfallService
            )
        }
    }

    /**
     * Copies the listeners into the shared DeliveryContext, using the default implementation for
     * any that is null.
     */
    private fun registerListenersOrSetADefaultOne() {
        DeliveryContext.bannerListener = bannerListener ?: DefaultBannerListener()
        DeliveryContext.interstitialEventListener = interstitialEventListener
                ?: DefaultInterstitialListener()
        DeliveryContext.rewardedEventListener = rewardedEventListener
                ?: DefaultRewardedListener()
    }

    /**
     * Wraps the Android service, passing 3000L to the caching layer.
     */
    private fun cachingDeviceInfoService() = CachingDeviceInfoService(androidDeviceInfoService(), 3000L)

    /**
     * Reads DeliveryContext.context, which init has already set from the constructor's context.
     */
    private fun androidDeviceInfoService() = AndroidDeviceInfoService(context = DeliveryContext.context,
            locationService = LocationService(),
            reachabilityService = ReachabilityService(context = DeliveryContext.context),
            deviceMemoryService = DeviceMemoryService(context),
            batteryInfoService = batteryInfoService,
            idForAdvertisingService = DefaultIdForAdvertisingService(context))

    /**
     * Each call creates and starts a new logger; reloadProxy calls it again after stop() has
     * disposed the earlier one.
     */
    private fun configureCadsAnalyticsLogger() =
            CadsAnalyticsLogger(
                    analyticsRepository,
                    eventBus.asObservable(),
                    CadsBaseParamsAnalyticsMapper(deviceInfoService, timer, sessionService, AndroidSDKVersionService())
            ).start()

    /**
     * Collects the providers that implement LifecycleListener and adds the listener passed to the
     * constructor, so one notifier forwards process lifecycle changes to all of them.
     */
    private fun registerLifecycleNotifier() {
        val providerLifecycleListeners = providerFactory.providers.values.filterIsInstance<LifecycleListener>()
        val lifecycleListeners = providerLifecycleListeners + lifecycleListener

        val lifecycleNotifier = LifecycleNotifier(lifecycleListeners, eventBus)

        // The observer is added later on the main thread. post() only queues it, so a true result
        // means it was accepted, not that it has run yet.
        val registered = Handler(Looper.getMainLooper()).post {
            ProcessLifecycleOwner
                    .get()
                    .lifecycle
                    .addObserver(lifecycleNotifier)
        }

        // post() returns false when the main looper is exiting, and construction then fails with
        // this exception.
        if (!registered) {
            throw Exception("Could not subscribe to lifecycle notifier")
        }
    }

}
