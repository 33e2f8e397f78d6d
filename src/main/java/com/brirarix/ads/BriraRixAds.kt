/*
 * Exposes a static, process-wide front end over an ad SDK assembled from configuration, session,
 * device-info and analytics services. The companion object keeps every caller setting (consent,
 * child-directed status, segmentation, user id, listeners, policies) in static fields, so values
 * set before initialization are replayed once the core SDK reports it has started. Creating the
 * single instance wires the pieces in property order: device info and app metadata feed a
 * configuration service that fetches over HTTP with a disk fallback, and everything is handed to
 * an AdsBuilder whose built SDK receives all later calls. Companion fields such as eventBus,
 * analyticsRepository and the segmentation values must already hold their defaults when the
 * instance is constructed, because its property initializers read them.
 */
package com.brirarix.ads

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.google.gson.Gson
import com.brirarix.libs.ads.core.NonPayingUserTypeProvider
import com.brirarix.libs.ads.core.Session
import com.brirarix.libs.ads.core.delivery.AdsBuilder
import com.brirarix.libs.ads.core.domain.Analytics
import com.brirarix.libs.ads.core.domain.Constants
import com.brirarix.libs.ads.core.domain.analytics.AnalyticsRepository
import com.brirarix.libs.ads.core.domain.configuration.AndroidMetadataService
import com.brirarix.libs.ads.core.domain.configuration.BriraRixConfiguration
import com.brirarix.libs.ads.core.domain.events.DomainEvent
import com.brirarix.libs.ads.core.domain.events.EventBus
import com.brirarix.libs.ads.core.domain.policies.AdPolicy
import com.brirarix.libs.ads.core.domain.regulations.CoppaStatus
import com.brirarix.libs.ads.core.domain.regulations.GDPRConsent as InternalGDPRConsent
import com.brirarix.libs.ads.core.domain.regulations.toInternal
import com.brirarix.libs.ads.core.domain.session.UserTypeProvider
import com.brirarix.libs.ads.core.infrastructure.analytics.BriraRixAnalytics
import com.brirarix.libs.ads.core.infrastructure.configuration.AdsConfigLocalDiskFallback
import com.brirarix.libs.ads.core.infrastructure.configuration.AdsConfigRepository
import com.brirarix.libs.ads.core.infrastructure.configuration.AdsConfigurationRequestBuilder
import com.brirarix.libs.ads.core.infrastructure.configuration.ConfigurationAPI
import com.brirarix.libs.ads.core.infrastructure.configuration.ConfigurationClient
import com.brirarix.libs.ads.core.infrastructure.configuration.HTTPConfigurationClient
import com.brirarix.libs.ads.core.infrastructure.configuration.HTTPConfigurationService
import com.brirarix.libs.ads.core.infrastructure.configuration.IntervalConfigurationReloader
import com.brirarix.libs.ads.core.infrastructure.device.AndroidDeviceInfoService
import com.brirarix.libs.ads.core.infrastructure.device.DefaultIdForAdvertisingService
import com.brirarix.libs.ads.core.infrastructure.device.DeviceInfoService
import com.brirarix.libs.ads.core.infrastructure.device.LocationService
import com.brirarix.libs.ads.core.infrastructure.device.ReachabilityService
import com.brirarix.libs.ads.core.infrastructure.device.battery.BatteryInfoRepository
import com.brirarix.libs.ads.core.infrastructure.device.battery.BatteryInfoService
import com.brirarix.libs.ads.core.infrastructure.device.memory.DeviceMemoryService
import com.brirarix.libs.ads.core.infrastructure.device.time.MonotonicTimer
import com.brirarix.libs.ads.core.infrastructure.device.time.Timer
import com.brirarix.libs.ads.core.infrastructure.log.Logger
import com.brirarix.libs.ads.core.infrastructure.log.LoggingPackage
import com.brirarix.libs.ads.core.infrastructure.providers.AndroidClassResolver
import com.brirarix.libs.ads.core.infrastructure.providers.ProviderFactory
import com.brirarix.libs.ads.core.utils.AndroidDeviceInfoServiceWrapper
import com.brirarix.libs.analytics.AnalyticsManager
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Sdk entrypoint.
 *
 * This class serves as a client to the advertising SDK, invoking functionality from the
 * core SDK implementation.
 */
class BriraRixAds private constructor(
    private val context: Context
) {
    /**
     * Configuration repository shared by the configuration service and the ads builder.
     */
    private val adsConfigRepository = AdsConfigRepository()

    /**
     * Becomes true only inside the core SDK's init callback and false again in stopInternal; it is
     * what makes a second initialize call return early.
     */
    private var initialized = false
    private val logger = Logger(this::class, LoggingPackage.CONTROLLER)

    /** Extras for testing purposes */
    private val extras: Extras = getAllExtras()
    /** Disposable for observables[Observable] when the SDK stops */
    private val disposables = CompositeDisposable()

    /** Timer used to get monotonic time counter */
    private val timer: Timer = MonotonicTimer

    /** Stores the battery info read by the battery info service */
    private val batteryInfoRepository = BatteryInfoRepository()
    /** Battery info service */
    private val batteryInfoService = BatteryInfoService(context, batteryInfoRepository)

    /**
     * Receives the companion values current at construction; later extra info reaches it only
     * through setExtraInfoInternal.
     */
    private val sessionService = Session(
            context = context,
            timer = timer,
            userTypeProvider = _userTypeProvider,
            customSegmentationTags = _customSegmentationTags,
            customUserId = _customUserId,
            extraInfo = _extraInfo,
            eventBus = eventBus
    )

    /**
     * One Gson instance is shared by the disk fallback, the HTTP configuration client, the
     * configuration service and the ads builder.
     */
    private val gson = Gson()

    /**
     * Built on first access, which already happens while configurationService is created, because
     * the request builder takes this service as an argument.
     */
    private val deviceInfoService: DeviceInfoService by lazy {
        val reachabilityService = ReachabilityService(context)
        val deviceMemoryService = DeviceMemoryService(context)
        val idForAdvertisingService = DefaultIdForAdvertisingService(context)
        val locationService = LocationService()
        val androidDeviceInfoService = AndroidDeviceInfoService(context,
                locationService,
                reachabilityService,
                deviceMemoryService,
                batteryInfoService,
                idForAdvertisingService)
        // Test mode requires all three launcher extras; the wrapper then receives the gaid and
        // publisher id overrides.
        if (extras.inTestMode()) {
            logger.debug("Running In test mode", extras.overrideParams())
            AndroidDeviceInfoServiceWrapper(androidDeviceInfoService, extras.overrideParams())
        } else {
            logger.debug("Running In production mode")
            androidDeviceInfoService
        }
    }

    /**
     * Although lazy, it is forced during construction by the sharedPreferences initializer just
     * below.
     */
    private val briraRixConfiguration by lazy {
        BriraRixConfiguration(AndroidMetadataService(context))
    }
    /**
     * Shared preferences named after the application id, used to store the last configuration on disk.
     */
    private val sharedPreferences = context.getSharedPreferences(briraRixConfiguration.applicationId,
            Context.MODE_PRIVATE)

    /**
     * Fallback configuration stored on disk.
     */
    private val fallbackConfigurationService = AdsConfigLocalDiskFallback(sharedPreferences, gson)

    /**
     * Must be declared before configurationService, because createConfigurationService reads it
     * and Kotlin runs property initializers top-down; swapping the two would pass null to the
     * service.
     */
    private val configurationClient = createConfigurationClient()
    private val configurationService = createConfigurationService()
    /**
     * compareAndSet lets only one caller enter doInitialize; the flag stays true after start-up
     * and is cleared by stopInternal.
     */
    private var initializing = AtomicBoolean(false)
    /**
     * Built last because the builder takes the configuration, session and fallback services
     * created above; building it also registers a new analytics sink in the shared repository.
     */
    private val briraRixAdsSdk = getAdsBuilder().build()

    /**
     * Example: two calls before the core callback fires: the first wins the compare-and-set and
     * starts the SDK, the second logs that start-up is in progress; a third call after the
     * callback logs that the SDK is already initialized.
     */
    private fun initialize(onInitialized: Runnable? = null) {
        if (initialized) {
            logger.info("BriraRix SDK already initialized")
            return
        }
        if (initializing.compareAndSet(false, true)) {
            doInitialize(onInitialized)
        } else {
            logger.info("BriraRix SDK is still being initialized")
        }
    }

    /**
     * Listeners stored in the companion are registered before the core SDK starts, so they are
     * attached before any event raised during start-up.
     */
    private fun doInitialize(onInitialized: Runnable? = null) {
        batteryInfoService.start()
        _bannerListener?.let { briraRixAdsSdk.addBannerListener(it) }
        _interstitialListener?.let { briraRixAdsSdk.addInterstitialListener(it) }
        _rewardedListener?.let { briraRixAdsSdk.addRewardedListener(it) }
        briraRixAdsSdk.initialize(Runnable {
            // Consent, child-directed status and policies are applied from the companion fields,
            // which hold whatever the caller set before or during start-up.
            briraRixAdsSdk.setGdprConsent(_gdprConsent)
            briraRixAdsSdk.setCoppaStatus(_isApplicationChildDirected)
            briraRixAdsSdk.setUserCantGiveGDPRConsent(_userCantGiveGDPRConsent)
            _policies.forEach { briraRixAdsSdk.addAdPolicy(it) }
            // Segmentation set while the SDK was starting reached no SDK yet
            briraRixAdsSdk.updateUserTypeProvider(_userTypeProvider)
            briraRixAdsSdk.updateCustomSegmentationTags(_customSegmentationTags)
            briraRixAdsSdk.updateCustomUserId(_customUserId)
            // Set before the caller's callback runs, so an addAdPolicy made inside that callback
            // is forwarded directly instead of only being stored.
            initialized = true
            onInitialized?.run()
        })
    }

    /**
     * The guard tests only that an instance exists; when the companion passes a null tag, this
     * default is used instead.
     */
    internal fun showInterstitial(tag: String = "undefined") {
        Companion.runIfInitialized {
            briraRixAdsSdk.showInterstitial(tag)
        }
    }

    internal fun showRewarded(tag: String = "undefined") {
        Companion.runIfInitialized {
            briraRixAdsSdk.showRewarded(tag = tag)
        }
    }

    internal fun showBanner(tag: String = "undefined", bannerContainer: Banner) {
        Companion.runIfInitialized {
            briraRixAdsSdk.showBanner(tag = tag, bannerContainer = bannerContainer)
        }
    }

    internal fun stopBanner(bannerContainer: Banner) {
        Companion.runIfInitialized {
            briraRixAdsSdk.stopBanner(bannerContainer)
        }
    }

    /**
     * Resets both flags so the same instance can be initialized again; the companion keeps the
     * instance and every stored setting.
     */
    internal fun stopInternal() {
        Companion.runIfInitialized {
            briraRixAdsSdk.stop()
            disposables.clear()
            initializing.set(false)
            initialized = false
        }
    }

    /**
     * Forwards directly with no initialization check; the companion callers guard only on the
     * instance existing.
     */
    internal fun updateUserTypeProviderInternal(userTypeProvider: UserTypeProvider) {
        briraRixAdsSdk.updateUserTypeProvider(userTypeProvider)
    }

    internal fun updateCustomSegmentationTagsInternal(tags: Set<String>) {
        briraRixAdsSdk.updateCustomSegmentationTags(tags)
    }

    internal fun updateCustomUserIdInternal(customUserId: String) {
        briraRixAdsSdk.updateCustomUserId(customUserId)
    }

    /**
     * Not guarded, so the answer comes from the core SDK whatever its start-up state.
     */
    private fun isRewardedReadyToShowInternal(tag: String = "undefined"): Boolean {
        return briraRixAdsSdk.isRewardedReadyToShow(tag)
    }

    private fun isInterstitialReadyToShowInternal(tag: String = "undefined"): Boolean {
        return briraRixAdsSdk.isInterstitialReadyToShow(tag)
    }

    /**
     * Converts the public consent enum to the internal one with toInternal before handing it on.
     */
    internal fun setHasGDPRConsentInternal(consent: GDPRConsent) {
        Companion.runIfInitialized {
            briraRixAdsSdk.setGdprConsent(consent.toInternal())
        }
    }

    internal fun setUserCantGiveGDPRConsentInternal(status: Boolean) {
        Companion.runIfInitialized {
            briraRixAdsSdk.setUserCantGiveGDPRConsent(status)
        }
    }

    internal fun setIsApplicationChildDirectedInternal(status: CoppaStatus) {
        Companion.runIfInitialized {
            briraRixAdsSdk.setCoppaStatus(status)
        }
    }

    /**
     * Adds to the core SDK; the companion keeps only the most recent listener of each kind for
     * replay.
     */
    internal fun addBannerListenerInternal(listener: BannerEventListener) {
        briraRixAdsSdk.addBannerListener(listener)
    }

    internal fun addInterstitialListenerInternal(listener: InterstitialEventListener) {
        briraRixAdsSdk.addInterstitialListener(listener)
    }

    fun addRewardedListenerInternal(listener: RewardedEventListener) {
        briraRixAdsSdk.addRewardedListener(listener)
    }

    internal fun addAdPolicyInternal(policy: AdPolicy) {
        briraRixAdsSdk.addAdPolicy(policy)
    }

    private fun addAnalyticsInternal(analytics: Analytics) {
        briraRixAdsSdk.addAnalytics(analytics)
    }

    /**
     * Extra info goes to the session service, not to the built SDK.
     */
    internal fun setExtraInfoInternal(extraInfo: Map<String, Any>) {
        sessionService.extraInfo = extraInfo
    }

    /**
     * Logs a warning and skips the action while the initialized flag is false.
     */
    private fun runIfInitialized(action: Runnable) {
        if (!initialized) {
            logger.warning("BriraRix SDK must be initialized. Make you sure to call BriraRixAds.initialize() ")
            return
        }
        action.run()
    }

    /**
     * Consent and child-directed status start as UNKNOWN here; the real values are applied in the
     * init callback.
     */
    private fun getAdsBuilder(): AdsBuilder {
        val applicationId = briraRixConfiguration.applicationId

        val analytics = getAnalytics(context, applicationId)
        // The same analytics object is added to the shared repository and passed to the builder.
        analyticsRepository.add(analytics)

        return AdsBuilder(configurationService,
                sessionService,
                fallbackConfigurationService,
                eventBus,
                timer,
                InternalGDPRConsent.UNKNOWN,
                CoppaStatus.UNKNOWN,
                context,
                deviceInfoService,
                analyticsRepository,
                analytics,
                gson,
                ProviderFactory(AndroidClassResolver()),
                adsConfigRepository,
                batteryInfoService)
                .configurationReloader(IntervalConfigurationReloader(configurationService, eventBus))
    }

    /**
     * Initializes the analytics manager for this application id before wrapping it.
     */
    private fun getAnalytics(context: Context, applicationId: String): BriraRixAnalytics {
        val analyticsManager = AnalyticsManager.init(context, applicationId).withTopaz(true).finishInit()
        return BriraRixAnalytics(context, analyticsManager)
    }

    private fun createConfigurationClient(): ConfigurationClient =
            HTTPConfigurationClient(createConfigurationApi(), gson)

    /**
     * Uses the configured server as base URL, with Gson for bodies and the RxJava 2 call adapter
     * so the API can return reactive types.
     */
    private fun createConfigurationApi(): ConfigurationAPI = Retrofit.Builder()
            .baseUrl(briraRixConfiguration.configurationServerUrl)
            .addConverterFactory(GsonConverterFactory.create())
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .client(createHTTPClient())
            .build()
            .create(ConfigurationAPI::class.java)

    /**
     * callTimeout bounds the whole call, including connection, redirects and reading the response,
     * by the default timeout.
     */
    private fun createHTTPClient(): OkHttpClient {
        return OkHttpClient.Builder().apply {
            callTimeout(Constants.DEFAULT_HTTP_TIMEOUT_IN_MILLIS, TimeUnit.MILLISECONDS)
        }.build()
    }

    private fun createConfigurationService(): HTTPConfigurationService {
        // In test mode the launcher APP_ID replaces the manifest application id; the non-null
        // assertion cannot fail because inTestMode requires appId.
        val appId: String = if (extras.inTestMode()) {
            extras.appId!!
        } else {
            briraRixConfiguration.applicationId
        }

        // The request builder reads device info and session state to describe this device in
        // configuration requests.
        val builder = AdsConfigurationRequestBuilder(
                appId,
                Constants.DEFAULT_SDK_PROVIDER,
                deviceInfoService,
                sessionService
        )

        return HTTPConfigurationService(
                configurationClient,
                builder,
                eventBus,
                timer,
                gson,
                adsConfigRepository
        )
    }

    /**
     * Each value is null unless the context is an Activity started by the launcher intent with
     * that extra.
     */
    private fun getAllExtras(): Extras {
        val gaid = getExtra("GAID", context)
        val appId = getExtra("APP_ID", context)
        val pubId = getExtra("PUBLISHER_ID", context)
        return Extras(gaid, appId, pubId)
    }

    /** Reads a string extra from the launcher intent of the given activity, if any. */
    private fun getExtra(key: String = "GAID", context: Context): String? {
        // Any non-Activity context, such as an application context, yields null and so production
        // mode.
        if (context !is Activity) return null
        val intent: Intent = context.intent
        // Only a MAIN action with the LAUNCHER category is accepted; a null category set counts as
        // no match.
        return if (Intent.ACTION_MAIN == intent.action && intent.categories?.contains(Intent.CATEGORY_LAUNCHER) == true) {
            intent.extras?.getString(key)
        } else {
            null
        }
    }

    /**
     * Holds the optional launcher extras that switch device info and the application id into test
     * mode.
     */
    data class Extras(
        val gaid: String?,
        val appId: String?,
        val publisherId: String?
    ) {
        /**
         * Example: GAID and APP_ID present but no PUBLISHER_ID gives false, so the SDK runs in
         * production mode.
         */
        fun inTestMode(): Boolean {
            return this.gaid != null && appId != null && publisherId != null
        }

        /**
         * Returns an empty map outside test mode; appId is not included because it is used as the
         * configuration request's app id instead.
         */
        fun overrideParams(): Map<String, String> {
            if (!inTestMode()) return emptyMap()
            return mapOf(
                "gaid" to gaid!!,
                "publisherId" to publisherId!!,
                "bundleId" to "doesnotmatter"
            )
        }
    }

    /**
     * Static state outlives the instance: settings made at any time are kept here and replayed by
     * doInitialize.
     */
    companion object {
        internal var _bannerListener: BannerEventListener? = null
        internal var _interstitialListener: InterstitialEventListener? = null
        internal var _rewardedListener: RewardedEventListener? = null

        /**
         * Assigned once by createInstance and never cleared, not even by stop.
         */
        private var instance: BriraRixAds? = null
        private val logger = Logger(BriraRixAds::class, LoggingPackage.CONTROLLER)

        // Public settings
        internal var _userCantGiveGDPRConsent = false
        /**
         * Defaults to a non-paying provider until the caller supplies one.
         */
        internal var _userTypeProvider: UserTypeProvider = NonPayingUserTypeProvider()
        internal var _customSegmentationTags: Set<String> = setOf()
        private var _gdprConsent: InternalGDPRConsent = InternalGDPRConsent.UNKNOWN
        internal var _isApplicationChildDirected: CoppaStatus = CoppaStatus.UNKNOWN
        private val analyticsRepository = AnalyticsRepository()
        /**
         * Every policy ever added is kept, and doInitialize adds the whole list to the core SDK.
         */
        private var _policies: MutableList<AdPolicy> = mutableListOf()
        internal var _customUserId: String = ""
        internal var _extraInfo: Map<String, Any> = mapOf()
        /**
         * Lazily created and shared by the session, configuration service, reloader and builder;
         * it can be observed before any instance exists.
         */
        private val eventBus: EventBus by lazy { EventBus() }

        /**
         * Once an instance exists, any later context argument is ignored.
         */
        private fun getInstance(context: Context): BriraRixAds {
            return instance ?: createInstance(context)
        }

        /**
         * If the constructor throws, instance stays null, so a later initialize call tries
         * construction again.
         */
        private fun createInstance(context: Context): BriraRixAds {
            this.instance = BriraRixAds(context)
            return this.instance!!
        }

        /**
         * Catches any Throwable, including construction failures, and only logs it; onInitialized
         * is then never run.
         */
        @JvmStatic
        fun initialize(context: Context, onInitialized: Runnable? = null) {
            try {
                getInstance(context).initialize(onInitialized)
            } catch (e: Throwable) {
                logger.error(
                    "Initialization Error",
                    payload = mapOf("error" to e.localizedMessage),
                    error = e
                )
            }
        }

        /**
         * Skipped with a warning when no instance exists; otherwise forwarded, with null tags
         * replaced by the instance default.
         */
        @JvmStatic
        fun showInterstitial(context: Context, tag: String? = null) {
            runIfInitialized {
                if (tag == null) {
                    getInstance(context).showInterstitial()
                } else {
                    getInstance(context).showInterstitial(tag)
                }
            }
        }

        @JvmStatic
        fun showRewarded(context: Context, tag: String? = null) {
            runIfInitialized {
                if (tag == null) {
                    getInstance(context).showRewarded()
                } else {
                    getInstance(context).showRewarded(tag)
                }
            }
        }

        @JvmStatic
        fun showBanner(context: Context, bannerContainer: Banner, tag: String? = null) {
            runIfInitialized {
                if (tag == null) {
                    getInstance(context).showBanner(bannerContainer = bannerContainer)
                } else {
                    getInstance(context).showBanner(tag, bannerContainer)
                }
            }
        }

        @JvmStatic
        fun addAnalytics(analytics: Analytics) {
            // Sinks added here are kept in the shared repository, whether or not an instance
            // exists yet.
            analyticsRepository.add(analytics)
        }

        /**
         * Always stored; forwarded directly only once the instance reports initialized, so a
         * policy added during start-up is applied once, by the init callback.
         */
        @JvmStatic
        fun addAdPolicy(policy: AdPolicy) {
            _policies.add(policy)
            runIfInitialized({
                // While the SDK starts, its callback adds every policy in _policies
                instance?.takeIf { it.initialized }?.addAdPolicyInternal(policy)
            })
        }

        /**
         * Replaces the stored listener; if an instance exists, the new one is also added to the
         * core SDK at once.
         */
        @JvmStatic
        fun addBannerListener(bannerEventListener: BannerEventListener) {
            _bannerListener = bannerEventListener
            runIfInitialized({
                instance?.addBannerListenerInternal(_bannerListener!!)
            })
        }

        @JvmStatic
        fun addRewardedListener(rewardedEventListener: RewardedEventListener) {
            _rewardedListener = rewardedEventListener
            runIfInitialized({
                instance?.addRewardedListenerInternal(_rewardedListener!!)
            })
        }

        @JvmStatic
        fun addInterstitialListener(interstitialEventListener: InterstitialEventListener) {
            _interstitialListener = interstitialEventListener
            runIfInitialized({
                instance?.addInterstitialListenerInternal(_interstitialListener!!)
            })
        }

        @Deprecated(
            "updateUserTypeProvider is deprecated, use updateCustomSegmentationTags instead",
            ReplaceWith("updateCustomSegmentationTags(tags)")
        )
        /**
         * Stored for replay at start-up and forwarded when an instance exists.
         */
        @JvmStatic
        fun updateUserTypeProvider(userTypeProvider: UserTypeProvider) {
            _userTypeProvider = userTypeProvider
            runIfInitialized({
                instance?.updateUserTypeProviderInternal(_userTypeProvider)
            })
        }

        @JvmStatic
        fun updateCustomSegmentationTags(tags: Set<String>) {
            _customSegmentationTags = tags
            runIfInitialized({
                instance?.updateCustomSegmentationTagsInternal(_customSegmentationTags)
            })
        }

        @JvmStatic
        fun updateCustomUserId(customUserId: String) {
            _customUserId = customUserId
            runIfInitialized({
                instance?.updateCustomUserIdInternal(_customUserId)
            })
        }

        /**
         * Returns false when no instance has been created.
         */
        @JvmStatic
        fun isInterstitialReadyToShow(tag: String? = null): Boolean {
         return if (tag == null) {
                instance?.isInterstitialReadyToShowInternal() ?: false
            } else {
                instance?.isInterstitialReadyToShowInternal(tag) ?: false
            }
        }

        /**
         * Skipped with a warning when no instance exists.
         */
        @JvmStatic
        fun stopBanner(context: Context, bannerContainer: Banner) {
            runIfInitialized({
                getInstance(context).stopBanner(bannerContainer)
            })
        }

        /**
         * Returns false when no instance has been created.
         */
        @JvmStatic
        fun isRewardedReadyToShow(tag: String? = null): Boolean {
            return if (tag == null) {
                instance?.isRewardedReadyToShowInternal() ?: false
            } else {
                instance?.isRewardedReadyToShowInternal(tag) ?: false
            }
        }

        @Deprecated(
            "setHasGDPRConsent will change it's arguments to a GDPRConsent enum class.",
            ReplaceWith("setHasGDPRConsent(consent)", "import com.brirarix.ads.GDPRConsent")
        )
        /**
         * Maps true to GRANTED and false to NOT_GRANTED, then uses the enum overload.
         */
        @JvmStatic
        fun setHasGDPRConsent(status: Boolean) {
            val consent = if (status) GDPRConsent.GRANTED else GDPRConsent.NOT_GRANTED
            setHasGDPRConsent(consent)
        }

        @JvmStatic
        fun setHasGDPRConsent(consent: GDPRConsent) {
            _gdprConsent = consent.toInternal()
            runIfInitialized({
                instance?.setHasGDPRConsentInternal(consent)
            })
        }

        @JvmStatic
        fun setUserCantGiveGDPRConsent(status: Boolean) {
            _userCantGiveGDPRConsent = status
            runIfInitialized({
                instance?.setUserCantGiveGDPRConsentInternal(_userCantGiveGDPRConsent)
            })
        }

        @Deprecated("setIsApplicationChildDirected will change it's arguments to a CoppaStatus enum class.")
        @JvmStatic
        fun setIsApplicationChildDirected(status: Boolean) {
            _isApplicationChildDirected =
                if (status) CoppaStatus.CHILD_TREATMENT_TRUE else CoppaStatus.CHILD_TREATMENT_FALSE
            runIfInitialized({
                instance?.setIsApplicationChildDirectedInternal(_isApplicationChildDirected)
            })
        }

        @JvmStatic
        fun setIsApplicationChildDirected(status: CoppaStatus) {
            _isApplicationChildDirected = status
            runIfInitialized({
                instance?.setIsApplicationChildDirectedInternal(_isApplicationChildDirected)
            })
        }

        /**
         * Works before initialize because the event bus lives in the companion.
         */
        @JvmStatic
        fun getDomainEventsObservable(): Observable<DomainEvent> {
            return eventBus.asObservable()
        }

        @JvmStatic
        fun stop() {
            runIfInitialized({
                instance?.stopInternal()
            })
        }

        @JvmStatic
        fun setExtraInfo(extraInfo: Map<String, Any>) {
            _extraInfo = extraInfo
            runIfInitialized({
                instance?.setExtraInfoInternal(_extraInfo)
            })
        }

        /**
         * Checks only that an instance exists, not the instance's initialized flag, so actions
         * reach an instance whose core SDK is still starting.
         */
        private fun runIfInitialized(action: () -> Unit) {
            if (instance == null) {
                logger.warning("BriraRix SDK must be initialized. Make you sure to call BriraRixAds.initialize(context) ")
                return
            }
            action()
        }
    }
}
