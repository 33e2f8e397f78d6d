/*
 * Tests real-time bidding end to end against an ExchangeServer that is started for each test and
 * reached through Retrofit. InitializeAuctions sends bid requests, the winning provider caches the
 * bid, and the Auction stored in auctionRepository records it. All tests share one EventBus, whose
 * events a subscription made in setUp copies into events. They also share one AuctionRepository,
 * which is read after initialization and passed through GetAuction to ExchangeEventsListener and
 * RecacheService. setUp must run before config(), because config() reads the exchange host. Work
 * finishes asynchronously, so tests wait with await and waitUntil, which keep idling the main
 * looper, instead of blocking the thread.
 */
package com.brirarix.libs.ads.core.domain.auctions

import android.content.Context
import android.os.Looper
import com.brirarix.libs.ads.core.NonPayingUserTypeProvider
import com.brirarix.libs.ads.core.Session
import com.brirarix.libs.ads.core.delivery.ExchangeEventsListener
import com.brirarix.libs.ads.core.domain.AdType
import com.brirarix.libs.ads.core.domain.DoCacheWaterfallDefinition
import com.brirarix.libs.ads.core.domain.Waterfalls
import com.brirarix.libs.ads.core.domain.WaterfallRoutineExecutor
import com.brirarix.libs.ads.core.domain.auctions.repository.AuctionRepository
import com.brirarix.libs.ads.core.domain.auctions.repository.AuctionRoutinesRepository
import com.brirarix.libs.ads.core.domain.auctions.repository.BidRepository
import com.brirarix.libs.ads.core.domain.configuration.AdPlacement
import com.brirarix.libs.ads.core.domain.configuration.AdsConfig
import com.brirarix.libs.ads.core.domain.configuration.AdsStatus
import com.brirarix.libs.ads.core.domain.configuration.RtbAdProvider
import com.brirarix.libs.ads.core.domain.configuration.Segments
import com.brirarix.libs.ads.core.domain.configuration.WaterfallConfiguration
import com.brirarix.libs.ads.core.domain.events.AuctionExpiredEvent
import com.brirarix.libs.ads.core.domain.events.AuctionRoutineFinishedEvent
import com.brirarix.libs.ads.core.domain.events.DomainEvent
import com.brirarix.libs.ads.core.domain.events.EventBus
import com.brirarix.libs.ads.core.domain.events.ExchangeLatencyFailedEvent
import com.brirarix.libs.ads.core.domain.events.ExchangeLatencySuccessEvent
import com.brirarix.libs.ads.core.domain.events.LifeCycleEvent
import com.brirarix.libs.ads.core.domain.events.LifeCycleState
import com.brirarix.libs.ads.core.domain.events.WaterfallCacheRoutineFinishEvent
import com.brirarix.libs.ads.core.domain.events.WaterfallExecutionResult
import com.brirarix.libs.ads.core.domain.policies.AdPoliciesRepository
import com.brirarix.libs.ads.core.domain.policies.PolicyComplianceService
import com.brirarix.libs.ads.core.domain.providers.AdCacheResult
import com.brirarix.libs.ads.core.domain.providers.AdCacheResultProviderFail
import com.brirarix.libs.ads.core.domain.providers.AdCacheResultSuccess
import com.brirarix.libs.ads.core.domain.providers.AdShowEvent
import com.brirarix.libs.ads.core.domain.providers.ProviderServiceLocatorImplementation
import com.brirarix.libs.ads.core.domain.regulations.CoppaStatus
import com.brirarix.libs.ads.core.domain.regulations.GDPRConsent
import com.brirarix.libs.ads.core.domain.regulations.RegulationConsentServiceImplementation
import com.brirarix.libs.ads.core.domain.regulations.RegulationsConsentStatusRepositoryImplementation
import com.brirarix.libs.ads.core.domain.waterfalls.CacheExecutionSource
import com.brirarix.libs.ads.core.domain.waterfalls.CacheRoutineStatusRepository
import com.brirarix.libs.ads.core.domain.waterfalls.RecacheService
import com.brirarix.libs.ads.core.generic.GenericProvider
import com.brirarix.libs.ads.core.infrastructure.DefaultUUIDGenerator
import com.brirarix.libs.ads.core.infrastructure.auction.ExchangeAPI
import com.brirarix.libs.ads.core.infrastructure.auction.HTTPExchangeClient
import com.brirarix.libs.ads.core.infrastructure.auction.HTTPExchangeService
import com.brirarix.libs.ads.core.infrastructure.device.AndroidDeviceInfoService
import com.brirarix.libs.ads.core.infrastructure.device.DefaultIdForAdvertisingService
import com.brirarix.libs.ads.core.infrastructure.device.DeviceInfoService
import com.brirarix.libs.ads.core.infrastructure.device.LocationService
import com.brirarix.libs.ads.core.infrastructure.device.ReachabilityService
import com.brirarix.libs.ads.core.infrastructure.device.battery.BatteryInfoRepository
import com.brirarix.libs.ads.core.infrastructure.device.battery.BatteryInfoService
import com.brirarix.libs.ads.core.infrastructure.device.memory.DeviceMemoryService
import com.brirarix.libs.ads.core.infrastructure.device.time.WallClockTimer
import com.brirarix.libs.ads.core.infrastructure.json.GsonProvider
import com.brirarix.libs.ads.core.utils.RxUtils
import com.brirarix.stubs.ExchangeServer
import com.google.gson.JsonArray
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicReference

/**
 * Real-time bidding as the SDK joins it: InitializeAuctions → Auction → HTTPExchangeService →
 * the stand-in exchange over HTTP → the winning provider's cacheBid.
 */
@RunWith(RobolectricTestRunner::class)
class AuctionTest {

    /**
     * Started in setUp and stopped in tearDown, so each test sees only its own requests.
     */
    private lateinit var exchange: ExchangeServer
    private val eventBus = EventBus()
    /**
     * A CopyOnWriteArrayList, so events appended by other threads can be read safely while the
     * test thread iterates over the list.
     */
    private val events = CopyOnWriteArrayList<DomainEvent>()
    /**
     * SaveAuction writes here during initialization, and tests and GetAuction read the same
     * instance.
     */
    private val auctionRepository = AuctionRepository()
    private lateinit var exchangeService: ExchangeService
    private val context: Context get() = RuntimeEnvironment.getApplication()
    /**
     * Built on first use and then reused for the whole test. It publishes on the same bus.
     */
    private val session by lazy {
        Session(context, WallClockTimer, NonPayingUserTypeProvider(), emptySet(), null, emptyMap(), eventBus)
    }
    /**
     * Device details come from the Robolectric application context. The exchange-side tests take
     * the same instance.
     */
    private val deviceInfoService: DeviceInfoService by lazy {
        AndroidDeviceInfoService(
            context,
            LocationService(),
            ReachabilityService(context),
            DeviceMemoryService(context),
            BatteryInfoService(context, BatteryInfoRepository()),
            DefaultIdForAdvertisingService(context)
        )
    }

    @Before
    fun setUp() {
        // Started first, because the Retrofit base URL here and the host in config() both come
        // from it.
        exchange = ExchangeServer.start()
        // Keeps recording every event on the bus until Rx subscriptions are disposed in tearDown.
        eventBus.asObservable().subscribe { events.add(it) }
        val gson = GsonProvider.gsonInstance
        // Retrofit uses the same Gson instance as HTTPExchangeService. The RxJava2 call adapter
        // lets ExchangeAPI methods return Rx types.
        val api = Retrofit.Builder()
            .baseUrl(exchange.baseUrl())
            .addConverterFactory(GsonConverterFactory.create(gson))
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .build()
            .create(ExchangeAPI::class.java)
        exchangeService = HTTPExchangeService(HTTPExchangeClient(api, gson), gson)
    }

    @After
    fun tearDown() {
        RxUtils.disposeEverything()
        exchange.stop()
    }

    @Test
    fun initializationCachesTheExchangeWinnerThroughItsProvider() {
        // Only unity supplies provider data. generic returns null from getProviderData.
        val unity = TestProvider(UnityAdsProviderData(buyerId = "buyer-1"))
        val generic = TestProvider()

        initializeAuctions(config(), mapOf("unityads" to unity, "generic" to generic)).await()

        // Exactly one request reached the exchange, so unity's bid was cached on the first try.
        val request = exchange.mergeRequests().single()
        assertEquals("interstitial", request.get("mediaType").asString)
        assertEquals("unityads", request.getAsJsonArray("providersData")[0].asJsonObject.get("providerId").asString)
        assertEquals(3, request.getAsJsonObject("user").get("gdprStatus").asInt)
        // The placement comes from the rtbProviders entry for interstitials in config().
        val params = unity.cached.single()
        assertEquals("unity-int", params.placementId)
        assertTrue(params.payload.startsWith("unityads:"))
        assertTrue(generic.cached.isEmpty())
        val auction = auctionRepository.get(AdType.INTERSTITIAL)!!
        assertTrue(auction.hasCache())
        // The payload is "unityads:" followed by the auction id, so the text after the first colon
        // must equal the cached definition's auctionId.
        assertEquals(params.payload.substringAfter(":"), auction.getCacheWaterfallDefinition()!!.auctionId)
        // last() is used because several routine events can be published and the final one carries
        // the outcome.
        assertEquals(WaterfallExecutionResult.filled, events.filterIsInstance<AuctionRoutineFinishedEvent>().last().result)

        // Marking the bid as shown clears the cache, which is what lets a new auction start
        // afterwards.
        auction.markBidAsShown()
        assertFalse(auction.hasCache())
    }

    @Test
    fun theExchangeIsToldOnlyWhenItsBidWonAgainstTheWaterfall() {
        val adsConfig = config()
        initializeAuctions(adsConfig, mapOf("generic" to TestProvider())).await()
        // The bid that generic cached at initialization. Its auctionId and impressionPayload must
        // appear in the notice.
        val bid = auctionRepository.get(AdType.INTERSTITIAL)!!.getCachedBid()!!
        // await returns only after the listener has started, so the finish events below cannot be
        // missed.
        ExchangeEventsListener(
            eventBus.asObservable(), deviceInfoService, session, exchangeService, adsConfig, WallClockTimer,
            regulations(adsConfig), GetAuction(auctionRepository)
        ).start().await()

        // Filled at the bid's own position: the waterfall won.
        eventBus.onNext(waterfallFinished("cache-1", WaterfallExecutionResult.filled))
        // Of these two finish events, only this notFilled one should produce a won-on-waterfall
        // request.
        eventBus.onNext(waterfallFinished("cache-2", WaterfallExecutionResult.notFilled))

        // Waits for the HTTP notice, because it is sent asynchronously after the event.
        waitUntil { exchange.requests().any { it.startsWith("/auctions/${bid.auctionId}/won-on-waterfall ") } }
        val notices = exchange.requests().filter { it.contains("/won-on-waterfall ") }
        // Exactly one notice, for cache-2, with the bid's payload. The filled cache-1 caused none.
        assertEquals(1, notices.size)
        assertTrue(notices.single().contains("\"impressionId\":\"cache-2\""))
        assertTrue(notices.single().contains("\"impressionPayload\":\"${bid.impressionPayload}\""))
    }

    @Test
    fun aProviderThatFailsToCacheIsLeftOutOfTheRetry() {
        // unity is listed in the bid request but fails when it caches its bid.
        val unity = TestProvider(UnityAdsProviderData(buyerId = "buyer-1"), AdCacheResultProviderFail("no fill"))
        val generic = TestProvider()

        initializeAuctions(config(), mapOf("unityads" to unity, "generic" to generic)).await()

        // The first request lists no failing providers. The retry lists "unityads", which moves
        // the win to generic.
        val failing = exchange.mergeRequests().map { it.getAsJsonArray("failingProviders") }
        assertEquals(listOf(JsonArray(), JsonArray().apply { add("unityads") }), failing)
        // generic then caches the exchange's bid as "mraid".
        assertEquals("mraid", generic.cached.single().mediaType)
        assertTrue(auctionRepository.get(AdType.INTERSTITIAL)!!.hasCache())
    }

    @Test
    fun theSdkRendersTheExchangesOwnBids() {
        val generic = GenericProvider().apply { context = this@AuctionTest.context }
        // Also turns on rewarded video with an empty waterfall, so an auction runs for that ad
        // type too.
        val adsConfig = config().let { it.copy(
            mediaTypes = it.mediaTypes.copy(rewardedVideosConfig = it.mediaTypes.rewardedVideosConfig.copy(status = AdsStatus.ACTIVE)),
            waterfallsConfiguration = it.waterfallsConfiguration.copy(rewardedVideoWaterfallConfig = WaterfallConfiguration("tracking-rv", emptyList(), emptyList()))
        ) }

        initializeAuctions(adsConfig, mapOf("generic" to generic)).await()

        // An MRAID interstitial and a VAST video, the video fetched from the exchange
        assertTrue(generic.hasBidCache(AdType.INTERSTITIAL))
        assertTrue(generic.hasBidCache(AdType.REWARDED_VIDEO))
    }

    @Test
    fun aNoBidEndsWithoutABid() {
        // The generic bid fails to cache, so the retries ask without it and the exchange has none.
        val generic = TestProvider(cacheResult = AdCacheResultProviderFail("render failed"))

        initializeAuctions(config(), mapOf("generic" to generic)).await()

        assertEquals(WaterfallExecutionResult.notFilled, events.filterIsInstance<AuctionRoutineFinishedEvent>().last().result)
        // The first request plus two retries, all without a bid that could be cached.
        assertEquals(3, exchange.mergeRequests().size)
        val noBid = events.filterIsInstance<ExchangeLatencySuccessEvent>().last()
        // When there is no bid, the latency event names "no_provider" but still carries a
        // non-empty auction id.
        assertEquals("no_provider", noBid.providerId)
        assertTrue(exchange.requests().last().contains("\"failingProviders\":[\"generic\"]"))
        assertTrue(noBid.auctionId.isNotEmpty())
        // The auction is stored even though nothing was cached.
        assertFalse(auctionRepository.get(AdType.INTERSTITIAL)!!.hasCache())
    }

    @Test
    fun anExchangeErrorEndsWithoutABid() {
        val generic = TestProvider()

        // An empty publisherId makes the exchange reject the request with the message checked
        // below. No provider is asked to cache.
        initializeAuctions(config(publisherId = ""), mapOf("generic" to generic)).await()

        assertEquals(WaterfallExecutionResult.notFilled, events.filterIsInstance<AuctionRoutineFinishedEvent>().last().result)
        assertTrue(generic.cached.isEmpty())
        assertEquals(
            "invalid request: publisherId is required",
            events.filterIsInstance<ExchangeLatencyFailedEvent>().last().throwable.message
        )
    }

    @Test
    fun anExpiredBidIsRecached() {
        val generic = TestProvider()
        // A 300 ms lifetime, so the first bid expires within the test.
        val adsConfig = config(expirationInMillis = 300)
        // The Completable is only awaited after RecacheService is started, so that service is
        // already listening when the bid expires.
        val initializeAuctions = initializeAuctions(adsConfig, mapOf("generic" to generic))
        RecacheService(
            eventBus.asObservable(),
            Waterfalls(adsConfig, emptyMap(), regulations(adsConfig)).apply { start() },
            GetAuction(auctionRepository),
            WaterfallRoutineExecutor(
                DoCacheWaterfallDefinition(eventBus, WallClockTimer),
                PolicyComplianceService(AdPoliciesRepository()),
                CacheRoutineStatusRepository(),
                eventBus,
                WallClockTimer,
                DefaultUUIDGenerator()
            )
        ).start()

        initializeAuctions.await()
        // Waits for a routine started because the bid expired that ends filled.
        waitUntil {
            events.filterIsInstance<AuctionRoutineFinishedEvent>()
                .any { it.source == CacheExecutionSource.bidExpired && it.result == WaterfallExecutionResult.filled }
        }

        assertTrue(events.any { it is AuctionExpiredEvent })
        // One request at initialization and one after the expiry.
        assertEquals(2, exchange.mergeRequests().size)
        // The cached bid must come from the latest exchange answer, not from the expired one.
        assertEquals(
            events.filterIsInstance<ExchangeLatencySuccessEvent>().last().auctionId,
            auctionRepository.get(AdType.INTERSTITIAL)!!.getCachedBid()!!.auctionId
        )
    }

    @Test
    fun aShownBidDoesNotExpireAfterTheAppCameToTheForeground() {
        // Bids expire after 1000 ms. The sleep below waits 1500 ms, well past that.
        initializeAuctions(config(expirationInMillis = 1000), mapOf("generic" to TestProvider())).await()

        // The app is brought to the foreground and the bid is then shown. The test expects no
        // expiry from either step.
        eventBus.onNext(LifeCycleEvent(LifeCycleState.willEnterForeground))
        auctionRepository.get(AdType.INTERSTITIAL)!!.markBidAsShown()
        Thread.sleep(1500)

        assertFalse(events.any { it is AuctionExpiredEvent })
    }

    @Test
    fun anAuctionLeftBeforeItsAnswerLetsTheNextOneRun() {
        val generic = TestProvider()
        initializeAuctions(config(), mapOf("generic" to generic)).await()
        val auction = auctionRepository.get(AdType.INTERSTITIAL)!!
        auction.markBidAsShown()
        // Clearing the list lets the wait below detect the next cacheBid call from zero.
        generic.cached.clear()

        // From now on cacheBid records its call but never completes.
        generic.answers = false
        val left = auction.startCache(CacheExecutionSource.afterShow).subscribe()
        // Once a call is recorded, the auction is in the middle of caching. Disposing it then
        // abandons the routine.
        waitUntil { generic.cached.size == 1 }
        left.dispose()
        generic.answers = true
        auction.markBidAsShown()
        // test() subscribes with a TestObserver. The new routine must emit one successful result
        // even though the earlier one never finished.
        val next = auction.startCache(CacheExecutionSource.afterShow).test()
        waitUntil { next.valueCount() == 1 }

        assertTrue(next.values().single().success)
    }

    /**
     * Builds a config with interstitials and real-time bidding active, an empty interstitial
     * waterfall, the exchange's host without TLS, and one RTB provider, "unityads", with an
     * interstitial and a rewarded placement. The defaults are publisher "pub" and a 60 s bid
     * lifetime.
     */
    private fun config(publisherId: String = "pub", expirationInMillis: Int = 60_000): AdsConfig =
        AdsConfig.disabledConfig().let { off ->
            off.copy(
                adsEnabled = true,
                publisherId = publisherId,
                applicationId = "app",
                mediaTypes = off.mediaTypes.copy(
                    interstitialsConfig = off.mediaTypes.interstitialsConfig.copy(status = AdsStatus.ACTIVE)
                ),
                waterfallsConfiguration = off.waterfallsConfiguration.copy(
                    interstitialWaterfallConfig = WaterfallConfiguration("tracking-int", emptyList(), emptyList())
                ),
                realTimeBiddingConfiguration = off.realTimeBiddingConfiguration.copy(
                    status = AdsStatus.ACTIVE,
                    exchangeHost = exchange.host(),
                    tls = "false",
                    auctionExpirationInMilliseconds = expirationInMillis,
                    rtbProviders = listOf(
                        RtbAdProvider("unityads", "app", listOf(AdPlacement("unity-int", AdType.INTERSTITIAL), AdPlacement("unity-rv", AdType.REWARDED_VIDEO)))
                    )
                )
            )
        }

    /**
     * GDPR granted, a non-child user, and a provider locator with no providers.
     */
    private fun regulations(adsConfig: AdsConfig) = RegulationConsentServiceImplementation(
        GDPRConsent.GRANTED,
        CoppaStatus.CHILD_TREATMENT_FALSE,
        ProviderServiceLocatorImplementation(emptyMap(), adsConfig),
        RegulationsConsentStatusRepositoryImplementation()
    )

    /**
     * Each call makes a new BidRepository but stores auctions in the shared auctionRepository. It
     * returns the Completable from invoke(), and callers subscribe to it through await.
     */
    private fun initializeAuctions(adsConfig: AdsConfig, providers: Map<String, RealTimeBiddingProviderService>): Completable {
        val bidRepository = BidRepository()
        val regulations = regulations(adsConfig)
        return InitializeAuctions(
            deviceInfoService,
            exchangeService,
            adsConfig,
            providers,
            WallClockTimer,
            DoCacheWaterfallDefinition(eventBus, WallClockTimer),
            session,
            regulations,
            DefaultUUIDGenerator(),
            eventBus,
            PolicyComplianceService(AdPoliciesRepository()),
            Waterfalls(adsConfig, emptyMap(), regulations).apply { start() },
            AuctionRoutinesRepository(),
            AuctionProvidersExclusionService(eventBus.asObservable()),
            SaveAuction(auctionRepository),
            GetAllAuctions(auctionRepository),
            GetBid(bidRepository),
            SaveBid(bidRepository),
            ExistsBid(bidRepository)
        ).invoke()
    }


    /**
     * An interstitial finish event with the given cacheId and result. Every other field is fixed.
     */
    private fun waterfallFinished(cacheId: String, result: WaterfallExecutionResult) = WaterfallCacheRoutineFinishEvent(
        cacheId, AdType.INTERSTITIAL, "tracking-int", 1, 10, 0, result, "admob", "admob-int",
        CacheExecutionSource.initialization, Segments.emptySegments().getSegmentForAdType(AdType.INTERSTITIAL)
    )

    /** Waits, running the main looper (where bids are cached), until the condition holds. */
    private fun waitUntil(condition: () -> Boolean) {
        // Polls for at most 10 s, idling the main looper and sleeping 10 ms on each pass.
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        // Checks the condition once more, so a timeout fails with "timed out" instead of returning
        // quietly.
        assertTrue("timed out", condition())
    }

    private fun Completable.await() {
        val error = AtomicReference<Throwable?>()
        val done = AtomicReference(false)
        // Both the completion path and the error path set done, so an error also ends the wait.
        // The error is then rethrown on the test thread.
        subscribe({ done.set(true) }, { error.set(it); done.set(true) })
        waitUntil { done.get() }
        error.get()?.let { throw it }
    }

    /**
     * Records every CacheBidParams it receives and answers with a fixed cache result.
     */
    private class TestProvider(
        private val data: BidRequestProviderData? = null,
        private val cacheResult: AdCacheResult = AdCacheResultSuccess()
    ) : RealTimeBiddingProviderService {
        val cached = CopyOnWriteArrayList<CacheBidParams>()
        /** While false, cacheBid records the call and never answers. */
        var answers = true

        override fun getProviderData(adType: AdType) = data

        /**
         * True only after at least one cacheBid call, and only when the fixed result is a success.
         */
        override fun hasBidCache(adType: AdType) = cacheResult.success && cached.isNotEmpty()

        /**
         * The call is recorded inside fromCallable before flatMap checks answers, so a call is
         * counted even when it then never emits.
         */
        override fun cacheBid(cacheBidParams: CacheBidParams): Single<AdCacheResult> =
            Single.fromCallable { cached.add(cacheBidParams); cacheResult }.flatMap { if (answers) Single.just(it) else Single.never() }

        override fun showBid(adType: AdType, location: String) = Observable.empty<AdShowEvent>()

        override fun showBannerBid(bannerShowBidParams: BannerShowBidParams) = Observable.empty<AdShowEvent>()
    }
}
