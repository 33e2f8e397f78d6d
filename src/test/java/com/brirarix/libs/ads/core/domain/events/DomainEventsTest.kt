/*
 * Sends domain events through one EventBus and checks what each kind of subscriber gets.
 * NotifyToClientListeners turns display, missed-opportunity and cache-finish events into calls on
 * the host's interstitial, rewarded and banner listeners. AnalyticsLogger turns tracked events
 * into named events with shared params and sends them to every Analytics sink. LifecycleNotifier
 * and GlobalErrorHandler publish lifecycle states and exceptions onto the same bus. The assertions
 * check delivery straight after each emit, and events lists what the bus received during the test.
 */
package com.brirarix.libs.ads.core.domain.events

import com.brirarix.ads.BannerEventListener
import com.brirarix.ads.InterstitialEventListener
import com.brirarix.ads.RewardedEventListener
import com.brirarix.libs.ads.core.NonPayingUserTypeProvider
import com.brirarix.libs.ads.core.Session
import com.brirarix.libs.ads.core.actions.NotifyToClientListeners
import com.brirarix.libs.ads.core.domain.*
import com.brirarix.libs.ads.core.domain.analytics.*
import com.brirarix.libs.ads.core.domain.banner.Caching
import com.brirarix.libs.ads.core.domain.configuration.*
import com.brirarix.libs.ads.core.domain.exceptions.AdapterVersions
import com.brirarix.libs.ads.core.domain.exceptions.InconsistentAdaptersException
import com.brirarix.libs.ads.core.domain.lifecycle.LifecycleListener
import com.brirarix.libs.ads.core.domain.lifecycle.LifecycleNotifier
import com.brirarix.libs.ads.core.domain.listeners.AdListenersRepository
import com.brirarix.libs.ads.core.domain.providers.AdShowEventName
import com.brirarix.libs.ads.core.domain.waterfalls.CacheExecutionSource
import com.brirarix.libs.ads.core.infrastructure.device.*
import com.brirarix.libs.ads.core.infrastructure.device.battery.BatteryInfoRepository
import com.brirarix.libs.ads.core.infrastructure.device.battery.BatteryInfoService
import com.brirarix.libs.ads.core.infrastructure.device.memory.DeviceMemoryService
import com.brirarix.libs.ads.core.infrastructure.device.time.WallClockTimer
import com.google.gson.Gson
import io.reactivex.plugins.RxJavaPlugins
import org.junit.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The domain event stream as its subscribers see it: host listeners, analytics sinks, lifecycle
 * and global errors.
 */
@RunWith(RobolectricTestRunner::class)
class DomainEventsTest {

    /**
     * JUnit makes a new instance for each test, so every test starts with its own bus, recording
     * and calls list.
     */
    private val bus = EventBus()
    private val events = bus.record()
    private val calls = mutableListOf<String>()
    /**
     * An empty interstitial waterfall, used only as an argument when a missed opportunity is
     * tracked.
     */
    private val waterfall = Waterfall("wf", AdType.INTERSTITIAL, emptyList(), Segment.emptySegment())

    /**
     * Paired with resetRx in tearDown, so the Rx setup made for one test does not carry over into
     * other tests.
     */
    @Before
    fun setUp() = runRxOnCallingThread()

    @After
    fun tearDown() = resetRx()

    @Test
    fun `display events, missed opportunities and filled caches reach the host listeners once each`() {
        val listeners = AdListenersRepository()
        listeners.registerInterstitialAdListener(object : InterstitialEventListener {
            override fun onInterstitialClick(tag: String?) { calls += "click $tag" }
            override fun onInterstitialFail(tag: String?) { calls += "fail $tag" }
            override fun onInterstitialView(tag: String?) { calls += "view $tag" }
            override fun onInterstitialViewStart(tag: String?) { calls += "start $tag" }
            override fun onInterstitialReady() { calls += "ready" }
        })
        listeners.registerRewardedAdListener(object : RewardedEventListener {
            override fun onRewardedClick(tag: String?) { calls += "r-click $tag" }
            override fun onRewardedViewStart(tag: String?) { calls += "r-start $tag" }
            override fun onRewardedFinishWithNoReward(tag: String?) { calls += "no reward $tag" }
            override fun onRewardedFinishWithReward(tag: String?) { calls += "reward $tag" }
            override fun onRewardedFail(tag: String?) { calls += "r-fail $tag" }
            override fun onRewardedReady() { calls += "r-ready" }
            override fun onRewardedFailedToLoad() { calls += "r-failed-load" }
        })
        listeners.registerBannerAdListener(object : BannerEventListener {
            override fun onBannerFail(tag: String?) { calls += "b-fail $tag" }
            override fun onBannerCompleted(tag: String?) { calls += "b-completed $tag" }
        })
        // Invoking the action wires the listeners to the bus. It runs before any event is sent, so
        // every event below passes through it.
        NotifyToClientListeners(bus.asObservable(), listeners)()

        // Five interstitial events give only three callbacks (start, click, view), in emission
        // order. The rest reach no host listener, and each of these events carries the placement
        // "menu".
        listOf(AdShowEventName.ViewRequest, AdShowEventName.ViewStarted, AdShowEventName.ViewClicked,
            AdShowEventName.ViewError, AdShowEventName.ViewClosed)
            .forEach { bus.onNext(displayEvent(AdType.INTERSTITIAL, it)) }
        // Rewarded and not-rewarded outcomes map to the two finish callbacks, with the tag passed
        // through as "shop".
        bus.onNext(displayEvent(AdType.REWARDED_VIDEO, AdShowEventName.VideoRewarded, "shop"))
        bus.onNext(displayEvent(AdType.REWARDED_VIDEO, AdShowEventName.VideoNotRewarded, "shop"))
        bus.onNext(displayEvent(AdType.BANNER, AdShowEventName.ViewCompleted, "top"))
        // DisplayTracker publishes onto the same bus. A missed opportunity on the interstitial
        // waterfall with placement "menu" reaches the host as onInterstitialFail("menu"), which is
        // the "fail menu" entry.
        DisplayTracker(bus).trackMissedOpportunity("op2", "menu", waterfall, -1, "cache", emptyList(), null)
        // Every cache-finish result is sent for rewarded video, yet the expected list holds a
        // single "r-ready" and no "r-failed-load". Only one of these results reaches a listener.
        WaterfallExecutionResult.values().forEach {
            bus.onNext(WaterfallCacheRoutineFinishEvent("c", AdType.REWARDED_VIDEO, "wf", 1, 1, 0, it, "b", "pb",
                CacheExecutionSource.initialization, Segment.emptySegment()))
        }

        // Exact equality proves both the order and that no event reached a listener twice.
        assertEquals(
            listOf("start menu", "click menu", "view menu", "reward shop", "no reward shop", "b-completed top", "fail menu", "r-ready"),
            calls
        )
    }

    @Test
    fun `tracked events reach every analytics sink with the base params, a failing sink aside`() {
        val context = RuntimeEnvironment.getApplication()
        // The disabled configuration is the base. All three waterfalls are replaced with one that
        // carries the tags t1 and t2, which later appear as "waterfallTags".
        val base = AdsConfig.disabledConfig()
        val tagged = WaterfallConfiguration("wf", emptyList(), listOf("t1", "t2"))
        val config = base.copy(waterfallsConfiguration = WaterfallsConfiguration(tagged, tagged, tagged))
        val devices = AndroidDeviceInfoService(
            context, LocationService(), ReachabilityService(context), DeviceMemoryService(context),
            BatteryInfoService(context, BatteryInfoRepository()), DefaultIdForAdvertisingService(context)
        )
        val sent = mutableListOf<Pair<String, Map<String, Any>>>()
        // This sink is listed first and throws on every send. The single event that still reaches
        // the sink after it shows that one throwing sink does not stop delivery to the rest.
        val failing = object : Analytics {
            override fun sendEvent(eventName: String, eventParams: Map<String, Any>) = throw IllegalStateException("down")
        }
        val sink = object : Analytics {
            override fun sendEvent(eventName: String, eventParams: Map<String, Any>) { sent += eventName to eventParams }
        }
        // start() subscribes the logger to the bus, so it must run before the events below are
        // sent.
        AnalyticsLogger(
            AnalyticsRepository(listOf(failing, sink)), bus.asObservable(),
            AnalyticsParamsMapper(
                devices,
                Session(context, WallClockTimer, NonPayingUserTypeProvider(), emptySet(), null, emptyMap(), bus),
                AdsConfigSource.cads, config, WallClockTimer, AndroidSDKVersionService(), null, Gson()
            )
        ).start()

        // Of the three events only the view start is sent to analytics. single() below fails if
        // the other two produced anything, or if nothing arrived.
        bus.onNext(displayEvent(AdType.INTERSTITIAL, AdShowEventName.ViewStarted))
        bus.onNext(CadsRequestEvent())
        bus.onNext(BannerRefreshUpdateStatus("banner", Caching))

        val (name, params) = sent.single()
        assertEquals("ads:view-start", name)
        // The provider and type params come from the display event itself; the other params come
        // from the mapper's configuration.
        assertEquals("b", params["provider"])
        assertEquals("INTERSTITIAL", params["type"])
        assertEquals("9.0.0", params["sdkVersion"])
        assertEquals("t1,t2", params["waterfallTags"])
        // Battery info goes out only when the configuration's feature turns it on.
        assertFalse(params.containsKey("batteryInfo"))
    }

    @Test
    fun `lifecycle changes and unhandled errors are sent on the bus`() {
        var resumed = 0
        // Only onActivityResume is overridden, so the other lifecycle callbacks use the
        // interface's defaults.
        val notifier = LifecycleNotifier(listOf(object : LifecycleListener {
            override fun onActivityResume() { resumed++ }
        }), bus)
        // Each call publishes one LifeCycleEvent: resume gives willEnterForeground, pause gives
        // willEnterBackground and destroy gives willTerminate. The listener sees only the resume.
        notifier.onActivityResume()
        notifier.onActivityPause()
        notifier.onActivityDestroy()
        assertEquals(1, resumed)
        assertEquals(
            listOf(LifeCycleState.willEnterForeground, LifeCycleState.willEnterBackground, LifeCycleState.willTerminate),
            events.filterIsInstance<LifeCycleEvent>().map { it.state }
        )

        val handler = GlobalErrorHandler(bus)
        // The two errors take different paths, Rx's global error hook and the thread's
        // uncaught-exception handler. Both end up as ExceptionEvents, in the order they occurred.
        RxJavaPlugins.onError(IllegalArgumentException("bug"))
        handler.uncaughtException(Thread.currentThread(), RuntimeException("crash"))
        assertEquals(listOf("bug", "crash"), events.filterIsInstance<ExceptionEvent>().map { it.e.message })

        // The adapter error is wrapped as the cause of a RuntimeException. The handler still finds
        // it and rethrows it as its own type instead of publishing it.
        val inconsistent = InconsistentAdaptersException("max", mapOf("a" to AdapterVersions("1", "2")))
        try {
            handler.uncaughtException(Thread.currentThread(), RuntimeException(inconsistent))
            // fail throws AssertionError, which the catch below does not catch. So the test fails
            // only when nothing is rethrown.
            fail("an inconsistent adapters error is rethrown")
        } catch (e: InconsistentAdaptersException) {
            // The count stays at the two earlier errors, so a rethrown error is not also
            // published.
            assertTrue(events.filterIsInstance<ExceptionEvent>().size == 2)
        }
    }
}
