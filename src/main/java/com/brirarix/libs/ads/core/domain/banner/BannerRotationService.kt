/*
 * Drives banner rotation: a ticker per banner pushes reload events, and cache results come back as
 * events on the same stream. start() observes that stream on an IO scheduler, so events for all
 * banners are handled one after another by onEvent. onEvent passes the banner's stored status
 * through the swap path and then the cache path, and stores what they return. Per-banner state
 * lives in two repositories keyed by banner id plus the ticker map; startBannerRotation creates
 * the entries and stopRotation clears them, and handlers check for them first so a stopped banner
 * is left alone.
 */
package com.brirarix.libs.ads.core.domain.banner

import com.brirarix.libs.ads.core.actions.DisplayBannerAd
import com.brirarix.libs.ads.core.domain.AdType
import com.brirarix.libs.ads.core.domain.BannerPreloadTransaction
import com.brirarix.libs.ads.core.domain.Constants
import com.brirarix.libs.ads.core.domain.UUIDGenerator
import com.brirarix.libs.ads.core.domain.Waterfall
import com.brirarix.libs.ads.core.domain.analytics.DisplayFailedReason
import com.brirarix.libs.ads.core.domain.auctions.repository.AuctionRoutinesRepository
import com.brirarix.libs.ads.core.domain.banner.repository.BannerDisposable
import com.brirarix.libs.ads.core.domain.banner.repository.BannerDisposableRepository
import com.brirarix.libs.ads.core.domain.banner.repository.RefreshBannerState
import com.brirarix.libs.ads.core.domain.banner.repository.RefreshBannerStatusRepository
import com.brirarix.libs.ads.core.domain.configuration.AdsConfig
import com.brirarix.libs.ads.core.domain.configuration.AdsStatus
import com.brirarix.libs.ads.core.domain.events.BannerRefreshUpdateStatus
import com.brirarix.libs.ads.core.domain.events.EventBus
import com.brirarix.libs.ads.core.domain.events.NoAdAvailableService
import com.brirarix.libs.ads.core.domain.toDisplayFailedEvent
import com.brirarix.libs.ads.core.domain.toDisplayOpportunityEvent
import com.brirarix.libs.ads.core.domain.toMissedOpportunityEvent
import com.brirarix.libs.ads.core.infrastructure.device.time.Timer
import com.brirarix.libs.ads.core.infrastructure.log.LogType
import com.brirarix.libs.ads.core.infrastructure.log.Logger
import com.brirarix.libs.ads.core.infrastructure.log.LoggingPackage
import com.brirarix.libs.ads.core.utils.RxUtils
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.SerialDisposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

/**
 * Rotates the host's banners. Each banner has a [RefreshBannerStatus] that takes the reload ticks
 * and cache results one at a time, on an IO thread: first on the swap path, then on the cache path.
 * Caching runs [DisplayBannerAd] into the banner's hidden view; swapping shows it.
 */
class BannerRotationService internal constructor(
    private val displayBannerAd: DisplayBannerAd,
    private val waterfall: Waterfall,
    private val adsConfig: AdsConfig,
    private val refreshBannerStatusRepository: RefreshBannerStatusRepository,
    private val bannerDisposableRepository: BannerDisposableRepository,
    private val eventBus: EventBus,
    private val timer: Timer,
    private val uuidGenerator: UUIDGenerator,
    private val auctionRoutinesRepository: AuctionRoutinesRepository,
    private val noAdAvailableService: NoAdAvailableService
) {
    private val log = Logger(BannerRotationService::class, LoggingPackage.DISPLAY)
    /**
     * Serialized because ticks and load results call onNext from different threads; a
     * PublishSubject drops events sent before anyone subscribes, so start() must run before
     * rotations begin.
     */
    private val events = PublishSubject.create<RotationEvent>().toSerialized()
    /**
     * One SerialDisposable per banner id, so restarting the ticks replaces the previous interval
     * instead of adding a second one.
     */
    private val tickers = ConcurrentHashMap<String, SerialDisposable>()

    /**
     * Carries the banner and its transaction with each event, which lets one stream serve every
     * banner.
     */
    private class RotationEvent(val banner: Banner, val transaction: BannerPreloadTransaction, val event: BannerRotationEvent)

    /**
     * Read on every startTicks call; a configured value of 0 or below falls back to the default,
     * e.g. 0 gives the default and 30000 gives 30000 ms.
     */
    private val reloadTimeInMillis: Long
        get() = adsConfig.mediaTypes.bannersConfig.timeBetweenReloadsInMilliseconds
            .takeIf { it > 0 }?.toLong() ?: Constants.DEFAULT_BANNER_RELOAD_TIME_IN_MILLIS.toLong()

    /**
     * Starts taking the rotation events, one after another.
     */
    fun start() {
        // If onEvent throws, Rx disposes this subscription and logs the error, which ends rotation
        // for every banner. Calling start twice would handle each event twice.
        RxUtils.addToSubscriptions(
            events.observeOn(Schedulers.io()).subscribe(
                { onEvent(it.banner, it.transaction, it.event) },
                { log.error("Banner rotation stopped", mapOf("type" to LogType.DISPLAY_ERROR), it) }
            )
        )
    }

    /**
     * Starts rotating the banner at once; a banner already rotating keeps its rotation.
     */
    fun startBannerRotation(tag: String, banner: Banner) {
        // The disposable entry marks a rotation as running; this check keeps a second call from
        // resetting its count and ticks.
        if (bannerDisposableRepository.get(banner.id) != null) {
            log.info("Banner already rotating", mapOf("type" to LogType.DISPLAY, "location" to tag))
            return
        }
        val transaction = newTransaction(tag)
        bannerDisposableRepository.set(banner.id, BannerDisposable(banner, transaction, CompositeDisposable()))
        // The count starts at 0, and each doCache raises it by one.
        refreshBannerStatusRepository.set(banner.id, RefreshBannerState(InitialState, 0))
        // A delay of 0 makes the first TIME_TO_RELOAD fire at once; later ticks follow
        // reloadTimeInMillis apart.
        startTicks(banner, transaction, 0L)
    }

    /**
     * Stops the banner's rotation and removes its views, unless the configuration ignores stops.
     */
    fun stopBannerRotationForBanner(banner: Banner) {
        // With the flag ACTIVE nothing is stopped or removed; stopAllBannerRotations does not
        // check this flag.
        if (adsConfig.mediaTypes.bannersConfig.ignoreStopRotation == AdsStatus.ACTIVE) {
            log.info("Stop of banner rotation ignored by configuration", mapOf("type" to LogType.DISPLAY))
            return
        }
        stopRotation(banner)
    }

    /**
     * Stops every rotation; the banners keep the ad they show.
     */
    fun stopAllBannerRotations() {
        // Copies the entries first because stopRotation deletes from the same repository during
        // the loop.
        bannerDisposableRepository.getAllEntries().values.toList().forEach { stopRotation(it.banner, removeViews = false) }
    }

    /**
     * Loads the next ad into the banner's hidden view; its result comes back as a cache event.
     */
    fun doCache(banner: Banner, bannerPreloadTransaction: BannerPreloadTransaction, count: Int): RefreshBannerStatus {
        // A missing entry means the rotation was stopped, so Caching is returned without loading
        // anything.
        val disposable = bannerDisposableRepository.get(banner.id) ?: return Caching
        val transaction = newTransaction(bannerPreloadTransaction.location)
        // Stores count + 1 while the opportunity event reports count, e.g. count 2 stores 3 and
        // reports 2; onEvent keeps this stored count when it writes the next status.
        refreshBannerStatusRepository.set(banner.id, RefreshBannerState(Caching, count + 1))
        eventBus.onNext(transaction.toDisplayOpportunityEvent(count, Caching))
        // Added to the banner's composite so that stopRotation cancels a load still in flight; the
        // result returns through events, never directly.
        disposable.compositeDisposable.add(
            displayBannerAd(transaction, banner, count).subscribe(
                { result ->
                    val event = if (result is DisplayBannerResult.Fill) BannerRotationEvent.CACHE_SUCCESS
                    else BannerRotationEvent.CACHE_FAILED
                    // Uses the transaction from the result, so the swap path sees the one the load
                    // filled; on error the transaction made here is used instead.
                    events.onNext(RotationEvent(banner, result.bannerPreloadTransaction, event))
                },
                { events.onNext(RotationEvent(banner, transaction, BannerRotationEvent.CACHE_FAILED)) }
            )
        )
        return Caching
    }

    fun doSwap(
        banner: Banner,
        bannerPreloadTransaction: BannerPreloadTransaction,
        from: RefreshBannerStatus
    ): RefreshBannerStatus {
        log.debug("Swapping banners", mapOf("type" to LogType.DISPLAY, "from" to from))
        // Brings forward the hidden view that doCache loaded the ad into.
        banner.swapBanners()
        return SwapSucceed
    }

    fun doLogDisplayFailed(bannerPreloadTransaction: BannerPreloadTransaction) {
        // The merged entries' reason for being empty is used first; when there are no merged
        // entries the reason is NO_AD_AVAILABLE.
        val reason = bannerPreloadTransaction.mergedCachedEntries?.reasonForEmpty
            ?: DisplayFailedReason.NO_AD_AVAILABLE
        // The failure is sent before the missed opportunity, so subscribers receive both for the
        // same transaction in that order.
        eventBus.onNext(bannerPreloadTransaction.toDisplayFailedEvent(reason))
        eventBus.onNext(bannerPreloadTransaction.toMissedOpportunityEvent())
    }

    /**
     * Starts the reload ticks again after the reset delay.
     */
    fun doRestartRefresh(banner: Banner, bannerPreloadTransaction: BannerPreloadTransaction, count: Int) {
        // Waits the reset delay rather than 0 before the first tick; the SerialDisposable drops
        // the old interval.
        startTicks(banner, bannerPreloadTransaction, Constants.BANNER_RESET_ROTATION_DELAY_IN_MILLIS.toLong())
    }

    internal fun enqueueRotation(
        banner: Banner,
        bannerPreloadTransaction: BannerPreloadTransaction,
        refreshBannerState: RefreshBannerState
    ) {
        // Only stores the state; nothing runs until the next event reaches onEvent.
        refreshBannerStatusRepository.set(banner.id, refreshBannerState)
    }

    private fun onEvent(banner: Banner, transaction: BannerPreloadTransaction, event: BannerRotationEvent) {
        // A banner whose rotation was stopped takes no more events.
        if (!refreshBannerStatusRepository.existsKey(banner.id)) return
        val (status, count) = refreshBannerStatusRepository.get(banner.id)
        val afterSwap = status.tryToPerformSwap(this, banner, transaction, event)
        // The cache path starts from the status the swap path returned, not from the stored one.
        val next = afterSwap.tryToPerformCache(this, banner, transaction, event, count)
        // Checked again because a stop on another thread may delete the entry while the handlers
        // run; writing then would bring state back for a stopped banner.
        if (!refreshBannerStatusRepository.existsKey(banner.id)) return
        // Reads the count again so that an increment made by doCache during this event is kept.
        refreshBannerStatusRepository.set(banner.id, RefreshBannerState(next, refreshBannerStatusRepository.get(banner.id).count))
        // A status change is published only when the status differs, so repeated ticks in the same
        // state send nothing.
        if (next != status) eventBus.onNext(BannerRefreshUpdateStatus(banner.id, next))
    }

    private fun startTicks(banner: Banner, transaction: BannerPreloadTransaction, initialDelay: Long) {
        // No entry means the banner is not rotating, so no ticker starts.
        val disposable = bannerDisposableRepository.get(banner.id) ?: return
        // The ticker joins the banner's composite only once, when it is created, so disposing that
        // composite also ends the ticks.
        val ticker = tickers.getOrPut(banner.id) { SerialDisposable().also { disposable.compositeDisposable.add(it) } }
        // Setting new content disposes the previous interval. Ticks arrive after initialDelay and
        // then every reloadTimeInMillis, e.g. at 0, 30000 and 60000 ms, and each one carries the
        // same transaction.
        ticker.set(
            Observable.interval(initialDelay, reloadTimeInMillis, TimeUnit.MILLISECONDS)
                .subscribe { events.onNext(RotationEvent(banner, transaction, BannerRotationEvent.TIME_TO_RELOAD)) }
        )
    }

    private fun stopRotation(banner: Banner, removeViews: Boolean = true) {
        // Disposing the composite ends both the ticker and any load still in flight.
        bannerDisposableRepository.get(banner.id)?.compositeDisposable?.dispose()
        // Removed so that a later start gets a new SerialDisposable; the disposed one would
        // dispose anything set into it.
        tickers.remove(banner.id)
        bannerDisposableRepository.delete(banner.id)
        // Without the status entry, onEvent drops any events already queued for this banner.
        refreshBannerStatusRepository.delete(banner.id)
        if (removeViews) banner.removeBannerView()
    }

    private fun newTransaction(location: String): BannerPreloadTransaction {
        val now = timer.currentTimeMillis()
        // Each call makes a new opportunity id. Provider, auction and impression fields start
        // empty, one clock read fills both timestamps, and the timeout comes from the banner cache
        // timeout.
        return BannerPreloadTransaction(
            opportunityId = uuidGenerator.next(),
            adType = AdType.BANNER,
            location = location,
            waterfall = waterfall,
            waterfallDefinition = null,
            providerId = "",
            auctionId = "",
            impressionPayload = "",
            clientTimestamp = now.toString(),
            requestTimestamp = now,
            requestTimeout = adsConfig.mediaTypes.bannersConfig.cacheTimeoutInMilliseconds.toLong(),
            auctionRoutinesRepository = auctionRoutinesRepository,
            noAdAvailableService = noAdAvailableService
        )
    }
}
