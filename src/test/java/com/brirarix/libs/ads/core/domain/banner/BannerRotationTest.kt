/*
 * Tests BannerRotationService driving one banner waterfall, whose single
 * ClassicWaterfallDefinition uses FakeProvider "net": starting a rotation, swapping in the
 * preloaded ad, stopping, a cache timeout, and no fill. service() wires DisplayBannerAd with an
 * exchange and a device service that never answer and an empty auction repository, so only the
 * classic definition can fill. Tests set the provider's showEvents and onShowBanner before
 * starting a rotation, then poll the recorded bus events with awaitEvents. Every loaded view
 * carries the next number from loads, so the ads in the current and next views can be compared as
 * numbers.
 */
package com.brirarix.libs.ads.core.domain.banner

import android.content.Context
import android.widget.RelativeLayout
import com.brirarix.ads.BannerSize
import com.brirarix.ads.BannerView
import com.brirarix.libs.ads.core.NonPayingUserTypeProvider
import com.brirarix.libs.ads.core.Session
import com.brirarix.libs.ads.core.actions.DisplayBannerAd
import com.brirarix.libs.ads.core.domain.*
import com.brirarix.libs.ads.core.domain.analytics.DisplayFailedReason
import com.brirarix.libs.ads.core.domain.auctions.*
import com.brirarix.libs.ads.core.infrastructure.auction.GetBidResponse
import com.brirarix.libs.ads.core.domain.auctions.repository.AuctionRepository
import com.brirarix.libs.ads.core.domain.auctions.repository.AuctionRoutinesRepository
import com.brirarix.libs.ads.core.domain.banner.repository.BannerDisposableRepository
import com.brirarix.libs.ads.core.domain.banner.repository.RefreshBannerStatusRepository
import com.brirarix.libs.ads.core.domain.configuration.*
import com.brirarix.libs.ads.core.domain.events.*
import com.brirarix.libs.ads.core.domain.policies.AdPoliciesRepository
import com.brirarix.libs.ads.core.domain.policies.PolicyComplianceService
import com.brirarix.libs.ads.core.domain.providers.*
import com.brirarix.libs.ads.core.domain.waterfalls.MergeWaterfallService
import com.brirarix.libs.ads.core.infrastructure.DefaultUUIDGenerator
import com.brirarix.libs.ads.core.infrastructure.configuration.AdsConfigRepository
import com.brirarix.libs.ads.core.infrastructure.device.DeviceInfo
import com.brirarix.libs.ads.core.infrastructure.device.DeviceInfoService
import com.brirarix.libs.ads.core.infrastructure.device.time.WallClockTimer
import io.reactivex.Completable
import io.reactivex.Single
import org.junit.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * A banner shown by the host: loaded into the hidden view, swapped in, the next one preloaded, and
 * stopped.
 */
@RunWith(RobolectricTestRunner::class)
class BannerRotationTest {

    private val context: Context = RuntimeEnvironment.getApplication()
    private val bus = EventBus()
    private val events = bus.record()
    private val provider = FakeProvider("net")
    /**
     * Counts the AdViews created across the whole test. It is never reset, so numbers keep rising
     * after a stop.
     */
    private var loads = 0

    /**
     * A BannerView whose only behavior is to mark itself destroyed. The test uses this to check
     * that a replaced ad is released.
     */
    private class AdView(context: Context, val number: Int) : BannerView(context) {
        var destroyed = false
        override fun onSetBannerSize(bannerSize: BannerSize?) {}
        override fun onLoadAd() {}
        override fun onDestroyAd() { destroyed = true }
    }

    @Before
    fun setUp() = runRxOnCallingThread()

    @After
    fun tearDown() = resetRx()

    /**
     * Defaults to the disabled config. Tests override only the banner settings they need.
     */
    private fun service(config: AdsConfig = AdsConfig.disabledConfig()): BannerRotationService {
        val consent = consentFor(listOf(provider))
        val waterfall = Waterfall(
            "banner-wf", AdType.BANNER,
            listOf(ClassicWaterfallDefinition("net", AdType.BANNER, "p", provider, consent, 1000)),
            Segment.emptySegment()
        )
        // Returns the same banner waterfall for every ad type.
        val repo = object : WaterfallsRepo {
            override fun getWaterfallFor(adType: AdType) = waterfall
        }
        // A bid request never answers, and every notification completes at once.
        val exchange = object : ExchangeService {
            override fun requestBid(bidRequest: BidRequest): Single<GetBidResponse> = Single.never()
            override fun notifyImpression(request: NotificationRequest) = Completable.complete()
            override fun notifyWonOnTheWaterfall(notificationRequest: NotificationRequest) = Completable.complete()
        }
        val noDevice = object : DeviceInfoService {
            override fun get(): Single<DeviceInfo> = Single.never()
        }
        val getAuction = GetAuction(AuctionRepository())
        val displayBannerAd = DisplayBannerAd(
            waterfall, bus, WallClockTimer, exchange, GetAdsConfig(AdsConfigRepository()),
            Session(context, WallClockTimer, NonPayingUserTypeProvider(), emptySet(), null, emptyMap(), bus),
            noDevice, consent, getAuction,
            MergeWaterfallService(repo, PolicyComplianceService(AdPoliciesRepository()), config, getAuction)
        )
        // The service is started before it is returned, so tests call startBannerRotation right
        // away.
        return BannerRotationService(
            displayBannerAd, waterfall, config, RefreshBannerStatusRepository(), BannerDisposableRepository(), bus,
            WallClockTimer, DefaultUUIDGenerator(), AuctionRoutinesRepository(),
            NoAdAvailableService(NoAdAvailableRepository(), WallClockTimer, config)
        ).apply { start() }
    }

    /**
     * Each show reports viewStarted and puts a newly numbered AdView into the banner.
     */
    private fun showsAds() {
        provider.showEvents = listOf(AdShowEvent.viewStarted())
        provider.onShowBanner = { it.addBannerView(AdView(context, ++loads)) }
    }

    /**
     * Polls every 20 ms for up to 10 s. The final check asks for the exact count, so it also fails
     * if more matching events arrived.
     */
    private fun awaitEvents(count: Int, predicate: (Any) -> Boolean) {
        val until = System.currentTimeMillis() + 10_000
        while (events.count(predicate) < count && System.currentTimeMillis() < until) Thread.sleep(20)
        assertEquals(count, events.count(predicate))
    }

    /**
     * null when the view has no child or holds something other than an AdView.
     */
    private fun Banner.shown() = (currentView.getChildAt(0) as? AdView)?.number
    private fun Banner.preloaded() = (nextView.getChildAt(0) as? AdView)?.number

    @Test
    fun `a started banner shows its first ad, preloads the next and stops on request`() {
        showsAds()
        val service = service()
        val banner = Banner(context, RelativeLayout(context))

        service.startBannerRotation("top", banner)
        // The first ReadyToSwap means one ad is shown and the next has been preloaded.
        awaitEvents(1) { it is BannerRefreshUpdateStatus && it.newStatus == ReadyToSwap }

        assertEquals(1 to 2, banner.shown() to banner.preloaded())
        // Both loads, the shown ad and the preloaded one, filled, and each produced a display
        // opportunity.
        assertEquals(2, events.count { it is BannerPreloadRoutineFinishedEvent })
        assertEquals(2, events.count { it is DisplayOpportunityEvent })
        assertEquals(
            listOf(AdShowEventName.ViewRequest, AdShowEventName.ViewStarted),
            events.filterIsInstance<DisplayEvent>().take(2).map { it.name }
        )
        assertTrue(events.filterIsInstance<BannerPreloadRoutineFinishedEvent>().all { it.result.toString() == "FILL" })
        // Swapping the preloaded ad in releases the one it replaces.
        val first = banner.currentView.getChildAt(0) as AdView
        // After the swap, ad 2 is shown and ad 1 has been destroyed.
        banner.swapBanners()
        assertEquals(2, banner.shown())
        assertTrue(first.destroyed)

        // Stopping clears both the current and the next view.
        service.stopBannerRotationForBanner(banner)
        assertEquals(null to null, banner.shown() to banner.preloaded())
        service.startBannerRotation("top", banner)
        // Numbering continues with 3 and 4, because loads is not reset by the stop.
        awaitEvents(2) { it is BannerRefreshUpdateStatus && it.newStatus == ReadyToSwap }
        assertEquals(3 to 4, banner.shown() to banner.preloaded())
    }

    @Test
    fun `a banner network that does not answer in time fails once`() {
        val base = AdsConfig.disabledConfig()
        // A 100 ms cache timeout. showsAds is never called, so the provider is not set up to show
        // anything here.
        val service = service(
            base.copy(mediaTypes = base.mediaTypes.copy(bannersConfig = base.mediaTypes.bannersConfig.copy(cacheTimeoutInMilliseconds = 100)))
        )

        service.startBannerRotation("top", Banner(context, RelativeLayout(context)))
        awaitEvents(1) { it is MissedOpportunityEvent }

        // The timeout leads to exactly one ViewError display event, not one per retry.
        assertEquals(1, events.count { it is DisplayEvent && it.name == AdShowEventName.ViewError })
    }

    @Test
    fun `a banner with no fill reports the failure, and a configuration may ignore stops`() {
        provider.showEvents = listOf(AdShowEvent.viewError("no fill"))
        val base = AdsConfig.disabledConfig()
        // ignoreStopRotation is active, so the stop below should not end the rotation.
        val service = service(
            base.copy(mediaTypes = base.mediaTypes.copy(bannersConfig = base.mediaTypes.bannersConfig.copy(ignoreStopRotation = AdsStatus.ACTIVE)))
        )
        val banner = Banner(context, RelativeLayout(context))

        service.startBannerRotation("top", banner)
        awaitEvents(1) { it is MissedOpportunityEvent }

        // No fill is reported as NO_AD_AVAILABLE, with the tag from startBannerRotation.
        assertEquals(DisplayFailedReason.NO_AD_AVAILABLE, events.filterIsInstance<DisplayFailedEvent>().single().reason)
        assertEquals("top", events.filterIsInstance<MissedOpportunityEvent>().single().tag)
        assertEquals("NO_FILL", events.filterIsInstance<BannerPreloadRoutineFinishedEvent>().single().result.toString())

        // The provider could now show an ad, so an empty view below shows that no new rotation
        // started.
        showsAds()
        service.stopBannerRotationForBanner(banner)
        service.startBannerRotation("top", banner)
        // The rotation kept going: no second start, and no ad yet until its next tick.
        assertEquals(null, banner.shown())
        assertEquals(1, events.count { it is DisplayOpportunityEvent })
    }
}
