/*
 * Shared doubles for the SDK's unit tests: a scriptable ad network adapter, scheduler overrides
 * that run main-thread and IO work in line, a recorder for bus events, a consent service wired to
 * given providers, and a ready-made DisplayEvent. runRxOnCallingThread and resetRx change global
 * Rx plugins, so tests call the first in @Before and the second in @After.
 */
package com.brirarix.libs.ads.core.domain

import android.content.Context
import com.brirarix.libs.ads.core.domain.auctions.RealTimeBiddingLogger
import com.brirarix.libs.ads.core.domain.banner.Banner
import com.brirarix.libs.ads.core.domain.analytics.ImpressionType
import com.brirarix.libs.ads.core.domain.configuration.AdsConfig
import com.brirarix.libs.ads.core.domain.configuration.Segment
import com.brirarix.libs.ads.core.domain.events.DisplayEvent
import com.brirarix.libs.ads.core.domain.events.DomainEvent
import com.brirarix.libs.ads.core.domain.events.EventBus
import com.brirarix.libs.ads.core.domain.events.ProviderType
import com.brirarix.libs.ads.core.domain.providers.*
import com.brirarix.libs.ads.core.domain.regulations.*
import com.brirarix.libs.ads.core.domain.session.SessionService
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.plugins.RxAndroidPlugins
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.CopyOnWriteArrayList

/**
 * An ad network adapter as the SDK sees it: cache answers with [cacheResult] (never, when null),
 * show emits [showEvents] (a banner show with none never answers); cache calls are counted.
 */
class FakeProvider(
    override val providerId: String,
    var cacheResult: (() -> AdCacheResult)? = null,
    private val coppaSupport: Boolean = true,
    var showEvents: List<AdShowEvent> = emptyList()
) : ProviderService {
    /**
     * Counted when cache is called, not when its Single is subscribed.
     */
    var cacheCalls = 0
    /**
     * hasCache returns this for every ad type and placement. cache never sets it; tests set it
     * directly.
     */
    var cached = false
    override var gdprConsent: GDPRConsent = GDPRConsent.UNKNOWN
    override var coppaStatus: CoppaStatus = CoppaStatus.UNKNOWN
    override val isInitialized: Boolean get() = true
    override val version: String get() = "1"
    override fun setHasGDPRConsent(status: Boolean) {}
    var userCantGiveConsent: Boolean? = null
    override fun setUserCantGiveGDPRConsent(status: Boolean) { userCantGiveConsent = status }
    /**
     * Gives the same answer for every regulation name.
     */
    override fun hasRegulationSupport(regulationSupport: String) = coppaSupport
    override fun hasCache(adType: AdType, placementId: String) = cached
    override fun initWithProviderConfig(
        context: Context, adsConfig: AdsConfig, realTimeBiddingLogger: RealTimeBiddingLogger,
        regulationConsentReader: RegulationConsentReader, sessionService: SessionService
    ): Single<InitializationResult> = Single.just(InitializationResultSuccess())

    /**
     * cacheResult is read when cache is called, and its lambda runs on each subscription, so a
     * test can swap it between calls. With none set, the Single never emits.
     */
    override fun cache(adType: AdType, placementId: String): Single<AdCacheResult> {
        cacheCalls++
        return cacheResult?.let { Single.fromCallable(it) } ?: Single.never()
    }

    /**
     * Emits showEvents and completes. With none it completes empty, unlike showBanner.
     */
    override fun show(adType: AdType, placementId: String, location: String): Observable<AdShowEvent> =
        Observable.fromIterable(showEvents)

    /** Called when a banner is shown into [Banner], before [showEvents] are emitted. */
    var onShowBanner: (Banner) -> Unit = {}

    override fun showBanner(placementId: String, location: String, banner: Banner): Observable<AdShowEvent> =
        Observable.defer {
            onShowBanner(banner)
            if (showEvents.isEmpty()) Observable.never() else Observable.fromIterable(showEvents)
        }
}

/** Runs the main-thread and IO work of the SDK on the calling thread. */
fun runRxOnCallingThread() {
    // Trampoline runs each task in line on the subscribing thread, so blocking calls in tests see
    // results without waiting on other threads.
    RxAndroidPlugins.setMainThreadSchedulerHandler { Schedulers.trampoline() }
    RxJavaPlugins.setIoSchedulerHandler { Schedulers.trampoline() }
}

fun resetRx() {
    // Clears both plugin sets, undoing runRxOnCallingThread before the next test.
    RxAndroidPlugins.reset()
    RxJavaPlugins.reset()
}

/** Every event sent on the bus from now on. */
fun EventBus.record(): MutableList<DomainEvent> =
    CopyOnWriteArrayList<DomainEvent>().also { list -> asObservable().subscribe { list.add(it) } }

/** Consent as the SDK keeps it, pushed to [providers]. */
internal fun consentFor(providers: List<ProviderService>, coppa: CoppaStatus = CoppaStatus.UNKNOWN) =
    RegulationConsentServiceImplementation(
        GDPRConsent.GRANTED, coppa,
        object : ProviderServiceLocator {
            // The given list serves as both the full and the configured providers, and the service
            // starts from GDPR GRANTED with the requested COPPA status.
            override val all = providers
            override val configuredProviders = providers
        },
        RegulationsConsentStatusRepositoryImplementation()
    )

/**
 * Every field but the event name, ad type and location is fixed.
 */
fun displayEvent(adType: AdType, name: AdShowEventName, location: String = "menu") = DisplayEvent(
    name, adType, "op", "wf", "b", "pb", 1, 3, ProviderType.regular, location, "cache",
    ImpressionType.Waterfall, 5L, "", null, null, Segment.emptySegment()
)
