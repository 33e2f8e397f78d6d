/*
 * Builds a DisplayFullscreenAd for interstitials from real collaborators, over an empty waterfall
 * and a bid exchange that never answers. It then calls the display three times while a fake clock
 * advances, and checks which display-failed reasons and how many missed-opportunity events reach
 * the bus. The clock value in now is shared by the Timer, the Session and NoAdAvailableService, so
 * moving it changes what all of them see.
 */
package com.brirarix.libs.ads.core.actions

import android.content.Context
import com.brirarix.libs.ads.core.NonPayingUserTypeProvider
import com.brirarix.libs.ads.core.Session
import com.brirarix.libs.ads.core.domain.AdType
import com.brirarix.libs.ads.core.domain.InternetConnectionService
import com.brirarix.libs.ads.core.domain.Waterfall
import com.brirarix.libs.ads.core.domain.WaterfallsRepo
import com.brirarix.libs.ads.core.domain.analytics.DisplayFailedReason
import com.brirarix.libs.ads.core.domain.auctions.BidRequest
import com.brirarix.libs.ads.core.domain.auctions.ExchangeService
import com.brirarix.libs.ads.core.domain.auctions.GetAuction
import com.brirarix.libs.ads.core.domain.auctions.NotificationRequest
import com.brirarix.libs.ads.core.domain.auctions.repository.AuctionRepository
import com.brirarix.libs.ads.core.domain.auctions.repository.AuctionRoutinesRepository
import com.brirarix.libs.ads.core.domain.configuration.AdsConfig
import com.brirarix.libs.ads.core.domain.configuration.AdsStatus
import com.brirarix.libs.ads.core.domain.configuration.GetAdsConfig
import com.brirarix.libs.ads.core.domain.configuration.Segment
import com.brirarix.libs.ads.core.domain.consentFor
import com.brirarix.libs.ads.core.domain.events.DisplayFailedEvent
import com.brirarix.libs.ads.core.domain.events.DisplayTracker
import com.brirarix.libs.ads.core.domain.events.EventBus
import com.brirarix.libs.ads.core.domain.events.MissedOpportunityEvent
import com.brirarix.libs.ads.core.domain.events.NoAdAvailableRepository
import com.brirarix.libs.ads.core.domain.events.NoAdAvailableService
import com.brirarix.libs.ads.core.domain.policies.AdPoliciesRepository
import com.brirarix.libs.ads.core.domain.policies.PolicyComplianceService
import com.brirarix.libs.ads.core.domain.record
import com.brirarix.libs.ads.core.domain.resetRx
import com.brirarix.libs.ads.core.domain.runRxOnCallingThread
import com.brirarix.libs.ads.core.domain.waterfalls.CacheRoutineStatusRepository
import com.brirarix.libs.ads.core.domain.waterfalls.MergeWaterfallService
import com.brirarix.libs.ads.core.infrastructure.DefaultUUIDGenerator
import com.brirarix.libs.ads.core.infrastructure.configuration.AdsConfigRepository
import com.brirarix.libs.ads.core.infrastructure.device.DeviceInfo
import com.brirarix.libs.ads.core.infrastructure.device.DeviceInfoService
import com.brirarix.libs.ads.core.infrastructure.device.time.Stopwatch
import com.brirarix.libs.ads.core.infrastructure.device.time.Timer
import com.brirarix.libs.ads.core.infrastructure.device.time.WallClockTimer
import com.brirarix.libs.ads.core.infrastructure.auction.GetBidResponse
import io.reactivex.Completable
import io.reactivex.Single
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.TimeUnit

/**
 * A show with no ad: the first one within the configured time between opportunities is reported as
 * no ad available, the next ones as already requested, until that time has passed.
 */
@RunWith(RobolectricTestRunner::class)
class DisplayFullscreenAdTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val bus = EventBus()
    /**
     * Recording starts at construction, before any display call, so every event of the test is
     * captured.
     */
    private val events = bus.record()
    /**
     * This is the fake clock in milliseconds, and the test advances it between calls.
     */
    private var now = 10_000L

    private val timer = object : Timer {
        override fun currentTimeMillis() = now
        // Only currentTimeMillis and elapsedTimeSince follow the fake clock; stopwatches still
        // measure wall time.
        override fun createStopwatch(): Stopwatch = WallClockTimer.createStopwatch()
        // Converts the fake difference into the requested unit. For example, now = 11000 since
        // 10000 gives 1000 in milliseconds, or 1 in seconds.
        override fun elapsedTimeSince(since: Long, timeUnit: TimeUnit) = timeUnit.convert(now - since, TimeUnit.MILLISECONDS)
    }

    @Before
    fun setUp() = runRxOnCallingThread()

    @After
    fun tearDown() = resetRx()

    @Test
    fun noAdIsReportedOncePerTimeBetweenOpportunities() {
        val base = AdsConfig.disabledConfig()
        // RTB is turned on so the display also asks the exchange, which never answers. The 5000 ms
        // between opportunities is the window the three calls are timed against.
        val config = base.copy(
            realTimeBiddingConfiguration = base.realTimeBiddingConfiguration.copy(status = AdsStatus.ACTIVE),
            minTimeBetweenOpportunitiesInMilliseconds = 5000
        )
        // The waterfall has no networks, so nothing can be cached or shown.
        val emptyWaterfall = Waterfall("wf", AdType.INTERSTITIAL, emptyList(), Segment.emptySegment())
        val waterfalls = object : WaterfallsRepo {
            override fun getWaterfallFor(adType: AdType) = emptyWaterfall
        }
        val exchange = object : ExchangeService {
            // The bid never arrives, and each display call must still complete.
            override fun requestBid(bidRequest: BidRequest): Single<GetBidResponse> = Single.never()
            override fun notifyImpression(request: NotificationRequest) = Completable.complete()
            override fun notifyWonOnTheWaterfall(notificationRequest: NotificationRequest) = Completable.complete()
        }
        val online = object : InternetConnectionService {
            override fun isNetworkAvailable() = true
        }
        val noDevice = object : DeviceInfoService {
            override fun get(): Single<DeviceInfo> = Single.never()
        }
        val getAuction = GetAuction(AuctionRepository())
        val policies = PolicyComplianceService(AdPoliciesRepository())
        // The same config instance feeds the config repository, the waterfall merge and
        // NoAdAvailableService, so all three read the same 5000 ms.
        val display = DisplayFullscreenAd(
            AdType.INTERSTITIAL, null, bus, DefaultUUIDGenerator(), timer, exchange,
            GetAdsConfig(AdsConfigRepository().apply { save(config) }), online,
            Session(context, timer, NonPayingUserTypeProvider(), emptySet(), null, emptyMap(), bus), noDevice, policies,
            MergeWaterfallService(waterfalls, policies, config, getAuction), CacheRoutineStatusRepository(),
            consentFor(emptyList()), AuctionRoutinesRepository(), NoAdAvailableService(NoAdAvailableRepository(), timer, config),
            DisplayTracker(bus)
        )

        // Rx runs on this thread, so each call returns once its Completable finishes. Trace: at
        // 10000 no ad gives NO_AD_AVAILABLE. At 11000, 1000 ms later and inside the window, the
        // reason is ALREADY_REQUESTED_AD. At 16000, 6000 ms after the first report, the window has
        // passed and NO_AD_AVAILABLE is reported again.
        display("menu").blockingAwait()
        now += 1000
        display("menu").blockingAwait()
        now += 5000
        display("menu").blockingAwait()

        assertEquals(
            listOf(DisplayFailedReason.NO_AD_AVAILABLE, DisplayFailedReason.ALREADY_REQUESTED_AD, DisplayFailedReason.NO_AD_AVAILABLE),
            events.filterIsInstance<DisplayFailedEvent>().map { it.reason }
        )
        // Every call counts as a missed opportunity whatever its failure reason, so three calls
        // give three events.
        assertEquals(3, events.count { it is MissedOpportunityEvent })
    }
}
