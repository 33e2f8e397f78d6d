/*
 * Building one instance constructs the whole object graph in declaration order, so each property
 * may use only the properties above it. The init block comes after all of them and starts the
 * background listeners once everything exists. Several repositories and services are made once and
 * handed to many consumers, so those consumers share state: the bid and auction repositories, the
 * policy compliance service, the no-ad service and the cache routine status.
 * DeliveryContext.context must be assigned beforehand, because provider initialization and the
 * logger setup read it. Callers take the public services and the initializer, and get a fresh
 * full-screen display action for each show.
 */
package com.brirarix.libs.ads.core.utils

import com.google.gson.Gson
import com.brirarix.libs.ads.core.getActiveProviders
import com.brirarix.libs.ads.core.getRealTimeBiddingProviders
import com.brirarix.libs.ads.core.actions.DisplayBannerAd
import com.brirarix.libs.ads.core.actions.DisplayFullscreenAd
import com.brirarix.libs.ads.core.actions.InitializeEventListeners
import com.brirarix.libs.ads.core.actions.InitializeProviders
import com.brirarix.libs.ads.core.actions.Start
import com.brirarix.libs.ads.core.delivery.ExchangeEventsListener
import com.brirarix.libs.ads.core.domain.AdType
import com.brirarix.libs.ads.core.domain.Constants
import com.brirarix.libs.ads.core.domain.DoCacheWaterfallDefinition
import com.brirarix.libs.ads.core.domain.GlobalErrorHandler
import com.brirarix.libs.ads.core.domain.InitializeWaterfalls
import com.brirarix.libs.ads.core.domain.InternetConnectionService
import com.brirarix.libs.ads.core.domain.UUIDGenerator
import com.brirarix.libs.ads.core.domain.WaterfallRoutineExecutor
import com.brirarix.libs.ads.core.domain.Waterfalls
import com.brirarix.libs.ads.core.domain.analytics.AnalyticsLogger
import com.brirarix.libs.ads.core.domain.analytics.AnalyticsParamsMapper
import com.brirarix.libs.ads.core.domain.analytics.AnalyticsRepository
import com.brirarix.libs.ads.core.domain.analytics.SDKVersionService
import com.brirarix.libs.ads.core.domain.auctions.AuctionProvidersExclusionService
import com.brirarix.libs.ads.core.domain.auctions.ExchangeService
import com.brirarix.libs.ads.core.domain.auctions.ExistsBid
import com.brirarix.libs.ads.core.domain.auctions.GetAllAuctions
import com.brirarix.libs.ads.core.domain.auctions.GetAuction
import com.brirarix.libs.ads.core.domain.auctions.GetBid
import com.brirarix.libs.ads.core.domain.auctions.InitializeAuctions
import com.brirarix.libs.ads.core.domain.auctions.RealTimeBiddingLogger
import com.brirarix.libs.ads.core.domain.auctions.SaveAuction
import com.brirarix.libs.ads.core.domain.auctions.SaveBid
import com.brirarix.libs.ads.core.domain.auctions.repository.AuctionRepository
import com.brirarix.libs.ads.core.domain.auctions.repository.AuctionRoutinesRepository
import com.brirarix.libs.ads.core.domain.auctions.repository.BidRepository
import com.brirarix.libs.ads.core.domain.banner.BannerRotationService
import com.brirarix.libs.ads.core.domain.banner.InitializeBannersRotationService
import com.brirarix.libs.ads.core.domain.banner.repository.BannerDisposableRepository
import com.brirarix.libs.ads.core.domain.banner.repository.RefreshBannerStatusRepository
import com.brirarix.libs.ads.core.domain.configuration.AdsConfig
import com.brirarix.libs.ads.core.domain.configuration.AdsConfigSource
import com.brirarix.libs.ads.core.domain.configuration.AndroidMetadataService
import com.brirarix.libs.ads.core.domain.configuration.GetAdsConfig
import com.brirarix.libs.ads.core.domain.configuration.InitializeConfigurationReloader
import com.brirarix.libs.ads.core.domain.events.DisplayTracker
import com.brirarix.libs.ads.core.domain.events.EventBus
import com.brirarix.libs.ads.core.domain.events.NoAdAvailableRepository
import com.brirarix.libs.ads.core.domain.events.NoAdAvailableService
import com.brirarix.libs.ads.core.domain.policies.AdPoliciesRepository
import com.brirarix.libs.ads.core.domain.policies.AdPolicy
import com.brirarix.libs.ads.core.domain.policies.PolicyComplianceService
import com.brirarix.libs.ads.core.domain.providers.ProviderServiceLocatorImplementation
import com.brirarix.libs.ads.core.domain.regulations.CoppaStatus
import com.brirarix.libs.ads.core.domain.regulations.GDPRConsent
import com.brirarix.libs.ads.core.domain.regulations.RegulationConsentServiceImplementation
import com.brirarix.libs.ads.core.domain.regulations.RegulationsConsentStatusRepositoryImplementation
import com.brirarix.libs.ads.core.domain.session.SessionService
import com.brirarix.libs.ads.core.domain.waterfalls.CacheRoutineStatusRepository
import com.brirarix.libs.ads.core.domain.waterfalls.MergeWaterfallService
import com.brirarix.libs.ads.core.domain.waterfalls.RecacheService
import com.brirarix.libs.ads.core.infrastructure.auction.ExchangeAPI
import com.brirarix.libs.ads.core.infrastructure.auction.HTTPExchangeClient
import com.brirarix.libs.ads.core.infrastructure.auction.HTTPExchangeService
import com.brirarix.libs.ads.core.infrastructure.context.DeliveryContext
import com.brirarix.libs.ads.core.infrastructure.device.DeviceInfoService
import com.brirarix.libs.ads.core.infrastructure.device.time.Timer
import com.brirarix.libs.ads.core.infrastructure.log.Logger
import com.brirarix.libs.ads.core.infrastructure.log.LoggingLevelResolver
import com.brirarix.libs.ads.core.infrastructure.providers.ProviderFactory
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Creates and joins the parts of one enabled SDK for the given configuration: providers, consent,
 * policies, waterfalls, auctions at the configured exchange, display, banner rotation and the
 * listeners of the domain events.
 */
internal class DependencyInjectionWiring(
    adsConfig: AdsConfig,
    private val sessionService: SessionService,
    initializeConfigurationReloader: InitializeConfigurationReloader,
    analyticsRepository: AnalyticsRepository,
    adsConfigurationSource: AdsConfigSource,
    private val eventBus: EventBus,
    private val timer: Timer,
    gdprConsentStatus: GDPRConsent,
    coppaStatus: CoppaStatus,
    policies: List<AdPolicy>,
    private val deviceInfoService: DeviceInfoService,
    private val gson: Gson,
    providerFactory: ProviderFactory,
    private val internetConnectionService: InternetConnectionService,
    private val displayTracker: DisplayTracker,
    private val getAdsConfig: GetAdsConfig,
    initializeEventListeners: InitializeEventListeners,
    private val uuidGenerator: UUIDGenerator,
    sdkVersionService: SDKVersionService
) {
    /**
     * Read once. The full list goes to the consent locator and to provider initialization, while
     * waterfalls and real-time bidding get only the active subset.
     */
    private val providers = providerFactory.providers
    private val activeProviders = providers.getActiveProviders(adsConfig)

    /**
     * This single instance is passed to waterfalls, auctions, display, analytics and the exchange
     * listener, so all of them use the same consent service.
     */
    val regulationsConsentStatusService = RegulationConsentServiceImplementation(
        gdprConsentStatus,
        coppaStatus,
        ProviderServiceLocatorImplementation(providers, adsConfig),
        RegulationsConsentStatusRepositoryImplementation()
    )
    val adPoliciesRepository = AdPoliciesRepository(policies)
    /**
     * The single compliance service passed to the routine executor, to waterfall merging, to
     * auctions and to full-screen display.
     */
    private val policyComplianceService = PolicyComplianceService(adPoliciesRepository)

    /**
     * start() runs here, before the waterfalls are handed to the executor, the merge service and
     * banner rotation below.
     */
    private val waterfalls = Waterfalls(adsConfig, activeProviders, regulationsConsentStatusService).apply { start() }
    /**
     * Shared by the routine executor and by every full-screen display action.
     */
    private val cacheRoutineStatusRepository = CacheRoutineStatusRepository()
    /**
     * Shared by the routine executor and by auction initialization.
     */
    private val doCacheWaterfallDefinition = DoCacheWaterfallDefinition(eventBus, timer)
    private val waterfallRoutineExecutor = WaterfallRoutineExecutor(
        doCacheWaterfallDefinition, policyComplianceService, cacheRoutineStatusRepository, eventBus, timer, uuidGenerator
    )

    /**
     * Calls createExchangeApi during construction. That call reads the gson constructor property,
     * which is already set, and a malformed exchange host in the configuration makes this line
     * throw.
     */
    private val exchangeService: ExchangeService = HTTPExchangeService(HTTPExchangeClient(createExchangeApi(adsConfig), gson), gson)
    /**
     * Each repository is made once and wrapped by several small actions, such as SaveBid, GetBid
     * and ExistsBid, so those actions all work on the same data.
     */
    private val bidRepository = BidRepository()
    private val auctionRepository = AuctionRepository()
    private val auctionRoutinesRepository = AuctionRoutinesRepository()
    /**
     * Called as a function in getDisplayAdService to fetch the auction for the requested ad type.
     */
    private val getAuction = GetAuction(auctionRepository)
    /**
     * Receives the event bus stream and is shared by auction initialization and the Start step.
     */
    private val auctionProvidersExclusionService = AuctionProvidersExclusionService(eventBus.asObservable())

    /**
     * Public, and also passed to both banner display and full-screen display.
     */
    val mergeWaterfallService = MergeWaterfallService(waterfalls, policyComplianceService, adsConfig, getAuction)
    /**
     * A single instance shared by banner rotation and by every full-screen display action.
     */
    private val noAdAvailableService = NoAdAvailableService(NoAdAvailableRepository(), timer, adsConfig)

    /**
     * The banner waterfall is fetched twice, once for the display action and once for the rotation
     * service. This instance is also wrapped by InitializeBannersRotationService.
     */
    val bannerRotationService = BannerRotationService(
        DisplayBannerAd(
            waterfalls.getWaterfallFor(AdType.BANNER), eventBus, timer, exchangeService, getAdsConfig, sessionService,
            deviceInfoService, regulationsConsentStatusService, getAuction, mergeWaterfallService
        ),
        waterfalls.getWaterfallFor(AdType.BANNER),
        adsConfig,
        RefreshBannerStatusRepository(),
        BannerDisposableRepository(),
        eventBus,
        timer,
        uuidGenerator,
        auctionRoutinesRepository,
        noAdAvailableService
    )

    /**
     * Gathers the start-up steps and the shared services into one Start. Auctions receive only the
     * real-time bidding subset of the active providers. Constructing InitializeProviders reads
     * DeliveryContext.context, so it must already be set.
     */
    val initializer = Start(
        InitializeWaterfalls(waterfalls.getCacheableWaterfalls(), waterfallRoutineExecutor),
        InitializeAuctions(
            deviceInfoService, exchangeService, adsConfig, activeProviders.getRealTimeBiddingProviders(), timer,
            doCacheWaterfallDefinition, sessionService, regulationsConsentStatusService, uuidGenerator, eventBus,
            policyComplianceService, waterfalls, auctionRoutinesRepository, auctionProvidersExclusionService,
            SaveAuction(auctionRepository), GetAllAuctions(auctionRepository), GetBid(bidRepository),
            SaveBid(bidRepository), ExistsBid(bidRepository)
        ),
        InitializeProviders(
            providers, adsConfig, DeliveryContext.context, RealTimeBiddingLogger(eventBus),
            regulationsConsentStatusService, sessionService, eventBus, timer
        ),
        initializeConfigurationReloader,
        initializeEventListeners,
        InitializeBannersRotationService(bannerRotationService),
        RecacheService(eventBus.asObservable(), waterfalls, getAuction, waterfallRoutineExecutor),
        regulationsConsentStatusService,
        auctionProvidersExclusionService,
        eventBus,
        timer
    )

    /**
     * A new display action for each show, with the auction of the ad type at that moment.
     */
    fun getDisplayAdService(adType: AdType): DisplayFullscreenAd =
        DisplayFullscreenAd(
            adType, getAuction(adType), eventBus, uuidGenerator, timer, exchangeService, getAdsConfig,
            internetConnectionService, sessionService, deviceInfoService, policyComplianceService,
            mergeWaterfallService, cacheRoutineStatusRepository, regulationsConsentStatusService,
            auctionRoutinesRepository, noAdAvailableService, displayTracker
        )

    /**
     * Kotlin runs this block after every property above it, so all shared services exist when the
     * listeners start.
     */
    init {
        // Started at once on the bus stream; its mapper receives the device, session,
        // configuration, version and consent sources.
        AnalyticsLogger(
            analyticsRepository,
            eventBus.asObservable(),
            AnalyticsParamsMapper(
                deviceInfoService, sessionService, adsConfigurationSource, adsConfig, timer, sdkVersionService,
                regulationsConsentStatusService, gson
            )
        ).start()
        // The subscription is handed to RxUtils.addToSubscriptions; nothing else here keeps a
        // reference to it.
        RxUtils.addToSubscriptions(
            ExchangeEventsListener(
                eventBus.asObservable(), deviceInfoService, sessionService, exchangeService, adsConfig, timer,
                regulationsConsentStatusService, getAuction
            ).start().subscribe()
        )
        // Sets the static sources the logger uses for remote logging and verbosity; the resolver
        // gets an AndroidMetadataService built over DeliveryContext.context.
        Logger.start(analyticsRepository, sessionService, adsConfig, LoggingLevelResolver(AndroidMetadataService(DeliveryContext.context)))
        // Only constructed, with the event bus; the instance is not kept here.
        GlobalErrorHandler(eventBus)
    }

    /**
     * Creates a Retrofit ExchangeAPI for the configured host, which converts JSON with the shared
     * Gson and returns RxJava 2 types.
     */
    private fun createExchangeApi(adsConfig: AdsConfig): ExchangeAPI {
        val rtb = adsConfig.realTimeBiddingConfiguration
        // Only the text false, in any letter case, selects http; anything else, such as true or a
        // misspelling, gives https. For example, tls FALSE yields an http base URL.
        val scheme = if (rtb.tls.equals("false", ignoreCase = true)) "http" else "https"
        // Retrofit requires a base URL to end with a slash. callTimeout limits each whole call,
        // from connecting to reading the body, to DEFAULT_HTTP_TIMEOUT_IN_MILLIS.
        return Retrofit.Builder()
            .baseUrl("$scheme://${rtb.exchangeHost}/")
            .addConverterFactory(GsonConverterFactory.create(gson))
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .client(OkHttpClient.Builder().callTimeout(Constants.DEFAULT_HTTP_TIMEOUT_IN_MILLIS, TimeUnit.MILLISECONDS).build())
            .build()
            .create(ExchangeAPI::class.java)
    }
}
