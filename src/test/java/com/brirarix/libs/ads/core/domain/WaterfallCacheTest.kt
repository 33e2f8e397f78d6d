/*
 * Tests that a waterfall built from the ads configuration keeps only usable entries in their
 * configured order, that WaterfallRoutineExecutor tries those entries one by one until one fills,
 * that a rejecting policy, an empty waterfall and a banner waterfall start no caching, and that
 * RecacheService starts a new cache only when a fullscreen ad closes. Every test uses the same
 * bus, whose recorded events are the main thing checked. The cache call counts of three providers
 * show how far a routine got. The waterfalls() helper builds and starts the repository, and it
 * must be called before startCache or RecacheService gets a waterfall.
 */
package com.brirarix.libs.ads.core.domain

import com.brirarix.libs.ads.core.domain.analytics.DisplayFailedReason
import com.brirarix.libs.ads.core.domain.analytics.ImpressionType
import com.brirarix.libs.ads.core.domain.auctions.GetAuction
import com.brirarix.libs.ads.core.domain.auctions.repository.AuctionRepository
import com.brirarix.libs.ads.core.domain.banner.Banner
import com.brirarix.libs.ads.core.domain.configuration.*
import com.brirarix.libs.ads.core.domain.events.*
import com.brirarix.libs.ads.core.domain.events.WaterfallEntryCacheEventType.*
import com.brirarix.libs.ads.core.domain.policies.*
import com.brirarix.libs.ads.core.domain.providers.*
import com.brirarix.libs.ads.core.domain.regulations.*
import com.brirarix.libs.ads.core.domain.waterfalls.*
import com.brirarix.libs.ads.core.infrastructure.DefaultUUIDGenerator
import com.brirarix.libs.ads.core.infrastructure.device.time.WallClockTimer
import android.widget.RelativeLayout
import org.junit.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Waterfalls built from the configuration and cached by the WaterfallRoutineExecutor, and recached
 * after a show.
 */
@RunWith(RobolectricTestRunner::class)
class WaterfallCacheTest {

    private val bus = EventBus()
    /**
     * The list that tests filter by event type. The second test also checks its total size, so any
     * extra event sent on bus would break that test.
     */
    private val events = bus.record()
    /**
     * Fails every cache with "no fill" and is the only provider declared without COPPA support.
     * That lets one setup test both a normal failure and a COPPA skip.
     */
    private val a = FakeProvider("a", { AdCacheResultProviderFail("no fill") }, coppaSupport = false)
    /**
     * b and c both fill. Since b comes first, reaching c at all would mean caching did not stop at
     * the first fill.
     */
    private val b = FakeProvider("b", { AdCacheResultSuccess() })
    private val c = FakeProvider("c", { AdCacheResultSuccess() })
    /**
     * The keys are the provider ids that configuration entries refer to. The entry "missing" has
     * no key here, which is why it drops out of the built waterfall.
     */
    private val providers = mapOf<String, ProviderService>("a" to a, "b" to b, "c" to c)
    private val policies = AdPoliciesRepository()
    private val statusRepository = CacheRoutineStatusRepository()
    /**
     * Shares bus, statusRepository and, through PolicyComplianceService, the policies repository
     * with the tests. A policy added later in a test therefore applies to the next startCache.
     */
    private val executor = WaterfallRoutineExecutor(
        DoCacheWaterfallDefinition(bus, WallClockTimer), PolicyComplianceService(policies), statusRepository, bus,
        WallClockTimer, DefaultUUIDGenerator()
    )

    @Before
    fun setUp() = runRxOnCallingThread()

    @After
    fun tearDown() = resetRx()

    /**
     * The same interstitial configuration fills the first two slots of WaterfallsConfiguration and
     * the third slot is empty. Consent is built for all three providers with the given COPPA
     * status.
     */
    private fun waterfalls(coppa: CoppaStatus = CoppaStatus.CHILD_TREATMENT_FALSE): Waterfalls {
        val base = AdsConfig.disabledConfig()
        // Of these five entries, "missing" has no provider and the first "b" has an empty
        // placement. The first test expects only a/pa, b/pb and c/pc to remain, in this order.
        val interstitial = WaterfallConfiguration(
            "int-wf",
            listOf(
                WaterfallConfigurationEntry("a", "pa"), WaterfallConfigurationEntry("missing", "x"),
                WaterfallConfigurationEntry("b", ""), WaterfallConfigurationEntry("b", "pb"),
                WaterfallConfigurationEntry("c", "pc")
            ),
            listOf("t1")
        )
        val empty = WaterfallConfiguration(null, emptyList(), emptyList())
        val config = base.copy(
            adsEnabled = true,
            waterfallsConfiguration = WaterfallsConfiguration(interstitial, interstitial, empty)
        )
        // start() runs before the repository is returned, so callers only ever ask a started
        // repository for a waterfall.
        return Waterfalls(config, providers, consentFor(providers.values.toList(), coppa)).apply { start() }
    }

    /**
     * Reduces entry events to (provider, type) pairs, so the whole request/outcome order can be
     * compared as one list.
     */
    private fun entryEvents() = events.filterIsInstance<WaterfallEntryCacheEvent>().map { it.sdkProvider to it.type }

    @Test
    fun `the configured waterfall is cached in order and stops at the first fill`() {
        val waterfall = waterfalls().getWaterfallFor(AdType.INTERSTITIAL)
        // Entries without a known provider or without a placement are left out.
        assertEquals(listOf("a" to "pa", "b" to "pb", "c" to "pc"), waterfall.definitions.map { it.providerId to it.placementId })
        assertEquals("int-wf", waterfall.trackingId)

        // Runs the routine to completion before anything is asserted.
        executor.startCache(CacheExecutionSource.initialization, waterfall).blockingAwait()

        // a is tried once and fails, b fills, and c is never asked.
        assertEquals(listOf(1, 1, 0), listOf(a.cacheCalls, b.cacheCalls, c.cacheCalls))
        assertEquals(listOf("a" to request, "a" to failure, "b" to request, "b" to success), entryEvents())
        val start = events.filterIsInstance<WaterfallCacheRoutineStartEvent>().single()
        // Counts the three filtered entries, not the five that were configured.
        assertEquals(3, start.definitionsCount)
        val finish = events.filterIsInstance<WaterfallCacheRoutineFinishEvent>().single()
        assertEquals(WaterfallExecutionResult.filled, finish.cacheRoutineResult)
        // Position 1 is b's zero-based index in [a, b, c].
        assertEquals("b" to 1, finish.providerId to finish.lastVisitedPositionInWaterfall)
        // The finish event's cacheId matches the start event's routineId, which pairs the two
        // events of one routine.
        assertEquals(start.routineId, finish.cacheId)
        val status = statusRepository.get(AdType.INTERSTITIAL) as StartedWaterfallCacheContext
        assertEquals(CacheRoutineStatus.finished, status.status)
        assertEquals("ads:cache-routine-finished", finish.toAnalytics().type.longName)
        assertEquals("filled", finish.toAnalytics().params["cacheRoutineResult"])
    }

    @Test
    fun `a rejecting policy, an empty waterfall and banners start no cache`() {
        // The repository is built before the policy is added. The rejection works through the
        // shared policies repository and not through the waterfall.
        val repo = waterfalls()
        // Rejects only interstitials, so the rewarded routine below still reaches the
        // empty-waterfall check.
        policies.add(object : AdsEnablePolicy {
            override fun adsEnabled(adType: AdType) =
                if (adType == AdType.INTERSTITIAL) ShowAdPolicyReject(DisplayFailedReason.INTERSTITIAL_DISABLED)
                else ShowAdPolicySuccess()
        })

        executor.startCache(CacheExecutionSource.initialization, repo.getWaterfallFor(AdType.INTERSTITIAL)).blockingAwait()
        // The banner waterfall leads to no provider call and no event at all, as the totals below
        // show.
        executor.startCache(CacheExecutionSource.initialization, repo.getWaterfallFor(AdType.BANNER)).blockingAwait()
        // A waterfall with no definitions, which ends with EMPTY_WATERFALL.
        val emptyRewarded = Waterfall(null, AdType.REWARDED_VIDEO, emptyList(), Segment.emptySegment())
        executor.startCache(CacheExecutionSource.initialization, emptyRewarded).blockingAwait()

        assertEquals(0, a.cacheCalls + b.cacheCalls + c.cacheCalls)
        assertEquals(
            listOf(DisplayFailedReason.INTERSTITIAL_DISABLED, DisplayFailedReason.EMPTY_WATERFALL),
            events.filterIsInstance<WaterfallCacheRoutineErrorEvent>().map { it.reason }
        )
        // Only the two error events exist: no start, finish or entry events, and nothing for the
        // banner.
        assertEquals(2, events.size)
    }

    @Test
    fun `a child user skips providers without COPPA support when caching and showing banners`() {
        val waterfall = waterfalls(coppa = CoppaStatus.CHILD_TREATMENT_TRUE).getWaterfallFor(AdType.INTERSTITIAL)
        // a would now succeed, so a cache count of zero shows that COPPA skipped it, not a failed
        // result.
        a.cacheResult = { AdCacheResultSuccess() }

        executor.startCache(CacheExecutionSource.initialization, waterfall).blockingAwait()

        // a is never cached, but the line below still shows a request and a failure for it, so a
        // skip is reported like a failed entry.
        assertEquals(listOf(0, 1), listOf(a.cacheCalls, b.cacheCalls))
        assertEquals(listOf("a" to request, "a" to failure, "b" to request, "b" to success), entryEvents())
        val context = RuntimeEnvironment.getApplication()
        val banner = Banner(context, RelativeLayout(context))
        // Shows a's definition as a banner. blockingFirst takes the first event emitted, which is
        // expected to be a failure.
        val shown = waterfall.definitions[0].showBanner("menu", banner).blockingFirst()
        assertTrue(shown is AdShowFailedEvent)
    }

    @Test
    fun `a closed fullscreen ad recaches its waterfall, also with no auction`() {
        val repo = waterfalls()
        // GetAuction reads an empty AuctionRepository, so any recache runs with no auction.
        RecacheService(bus.asObservable(), repo, GetAuction(AuctionRepository()), executor).start()

        // Neither a closed banner nor a started interstitial triggers a recache.
        bus.onNext(displayEvent(AdType.BANNER, AdShowEventName.ViewClosed))
        bus.onNext(displayEvent(AdType.INTERSTITIAL, AdShowEventName.ViewStarted))
        assertTrue(events.none { it is WaterfallCacheRoutineStartEvent })

        bus.onNext(displayEvent(AdType.INTERSTITIAL, AdShowEventName.ViewClosed))

        val start = events.filterIsInstance<WaterfallCacheRoutineStartEvent>().single()
        assertEquals(AdType.INTERSTITIAL to CacheExecutionSource.afterShow, start.adType to start.source)
        // a fails and b fills on the recache, so b has exactly one call.
        assertEquals(1, b.cacheCalls)
    }

}
