/*
 * Drives one VAST ad through the states INITIAL, LOADING, LOADED, SHOWING and SHOWN. load parses
 * the payload on an IO coroutine, builds the VastViewModel and has the source fetch the video and
 * any companion image. show then asks the source to present the views, which call back into the
 * on... methods as they are created, played, paused, skipped, clicked and closed. Those methods
 * send tracking through VastTracker and fire the host callbacks set by the setOn...Listener
 * methods. endVideo and closeAd are the two one-shot exits: the first tears down the video, and
 * the second marks the ad shown and fires adClosed.
 */
package com.brirarix.renderer.domain.vast

import android.view.ViewGroup
import com.brirarix.renderer.Renderer
import com.brirarix.renderer.domain.LogLevel
import com.brirarix.renderer.domain.LogLevel.ERROR
import com.brirarix.renderer.domain.LogLevel.INFO
import com.brirarix.renderer.domain.LogLevel.WARNING
import com.brirarix.renderer.domain.Logger
import com.brirarix.renderer.domain.Parser
import com.brirarix.renderer.domain.RendererLocator
import com.brirarix.renderer.domain.RendererState
import com.brirarix.renderer.domain.RendererState.INITIAL
import com.brirarix.renderer.domain.RendererState.LOADED
import com.brirarix.renderer.domain.RendererState.LOADING
import com.brirarix.renderer.domain.RendererState.SHOWING
import com.brirarix.renderer.domain.RendererState.SHOWN
import com.brirarix.renderer.domain.StdOutLogger
import com.brirarix.renderer.domain.vast.model.Vast
import com.brirarix.renderer.domain.vast.tracker.VastTracker
import com.brirarix.renderer.domain.vast.tracker.VastTracker.Event
import com.brirarix.renderer.domain.vast.views.VastCompanionView
import com.brirarix.renderer.domain.vast.views.VastVideoView
import com.brirarix.renderer.infrastructure.vast.VastSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlin.coroutines.EmptyCoroutineContext

/**
 * Renders a VAST payload full screen: the video activity on top of the companion end card, if
 * the payload has one. The activities report to it through the on... callbacks, and it fires the
 * payload's tracking URLs.
 */
class VastRenderer(
    private val parser: Parser<List<Vast>>,
    private val payload: String,
    private val source: VastSource,
    private val tracker: VastTracker,
    logLevel: LogLevel = LogLevel.INFO
) : Renderer {

    override val logger: Logger = StdOutLogger(logLevel)
    /**
     * Scope for load; each load call returns the Job of its own coroutine here.
     */
    private val scope = CoroutineScope(EmptyCoroutineContext)
    /**
     * Host callbacks default to no-ops, so an event that fires before its listener is set reaches
     * nobody.
     */
    private var adShowStarted: () -> Unit = {}
    private var adCompleted: () -> Unit = {}
    private var adClosed: () -> Unit = {}
    private var adClicked: () -> Unit = {}
    private var adLoaded: () -> Unit = {}
    private var adShowFailed: (Error) -> Unit = { _ -> }
    private var adLoadFailed: (Error) -> Unit = { _ -> }

    /**
     * Set only when load has parsed the payload. The getters below and every view callback read
     * it, so none of them may run before load has built it.
     */
    internal lateinit var viewModel: VastViewModel
    /**
     * Moves INITIAL → LOADING → LOADED → SHOWING → SHOWN and never moves back, so a renderer
     * serves one ad once.
     */
    private var state: RendererState = INITIAL
    /**
     * Set by the first endVideo; after that, pause and resume from the video view do nothing.
     */
    private var videoEnded = false
    /**
     * Lets onVideoViewResume send RESUME only after a PAUSE, not on the view's first resume.
     */
    private var videoPaused = false
    /**
     * Whole seconds played as of the last progress report; sent again with the final 100%
     * progress.
     */
    private var progressSeconds = 0

    /**
     * Read from viewModel on each access; companionTracking is empty when there is no companion.
     */
    private val video get() = viewModel.videoCreative
    private val videoTracking get() = video.tracking.orEmpty()
    private val companionTracking get() = viewModel.companionCreative?.tracking.orEmpty()

    /**
     * Only the first call on an INITIAL renderer goes ahead; any later call fails at once through
     * adLoadFailed. adLoaded and adLoadFailed both run on the coroutine's IO thread, not the main
     * thread.
     */
    override fun load(): Job {
        return scope.launch(Dispatchers.IO) {
            if (state != INITIAL) {
                logger.log(ERROR, "Load ad called at invalid state $state")
                adLoadFailed(Error("Load ad called at invalid state"))
                return@launch
            }
            // A failure below leaves the state at LOADING, so hasLoaded stays false and load
            // cannot be tried again.
            state = LOADING
            try {
                // Parsing, building the view model and fetching the video and image share one try.
                // An exception from any of them ends the load as a failure carrying its message.
                val vastList = parser.parse(payload)
                viewModel = with(VastListExtension) {
                    VastViewModel(vastList.toVideoCreative(), vastList.toCompanionCreativeOrNull())
                }
                // The video is fetched before the companion image; if the video fails, the image
                // is never requested.
                source.loadVideo(video.url)
                viewModel.companionCreative?.let { source.loadImage(it.url) }
            } catch (ex: Exception) {
                adLoadFailed(Error("Failed to load a resource: " + ex.localizedMessage, ex))
                return@launch
            }
            state = LOADED
            // The LOADED tracking event goes out before the host's adLoaded callback.
            tracker.trackEvent(videoTracking, Event.LOADED)
            adLoaded()
        }
    }

    override fun hasLoaded(): Boolean {
        return state == LOADED
    }

    /**
     * Same as show(null); the Boolean result is dropped.
     */
    override fun show() {
        show(null)
    }

    /**
     * The video always plays full screen, so the view group is not used.
     */
    override fun show(viewGroup: ViewGroup?): Boolean {
        // Refused unless load has finished. A second show is refused too, because the state is no
        // longer LOADED.
        if (!hasLoaded()) {
            logger.log(WARNING, "Vast not loaded or failed to load")
            adShowFailed(Error("Vast not loaded or failed to load"))
            return false
        }
        // SHOWING is set before the views are presented, because closeAd acts only in that state
        // and the views may call back right away.
        state = SHOWING
        logger.log(INFO, "Showing Ad...")
        source.presetView(this)
        return true
    }

    internal fun onVideoViewCreated(view: VastVideoView) {
        // onVideoStarted sends the impression, if there is one, and CREATIVEVIEW before telling
        // the host. onVideoError and onVideoEnded both go through endVideo, so only the first of
        // them tears down the video. Progress takes current in milliseconds: with current 7500 and
        // remaining 22500, the seconds are 7 and the percent is 750000 / 30000 = 25.
        // coerceAtLeast(1) keeps the division defined when both values are zero. The skip button
        // is enabled once the whole seconds reach skipOffset, for example at 5 s for an offset of
        // 5.
        source.updatePlayer(
            view,
            video.videoClick,
            onVideoStarted = {
                video.impression?.let { tracker.trackImpression(it) }
                tracker.trackEvent(videoTracking, Event.CREATIVEVIEW)
                adShowStarted()
            },
            onVideoError = {
                adShowFailed(Error(it))
                endVideo(view)
            },
            onVideoEnded = {
                tracker.trackProgress(videoTracking, 100, progressSeconds)
                adCompleted()
                endVideo(view)
            },
            onVideoProgress = { current, remaining ->
                view.updateProgress(remaining)
                progressSeconds = (current / 1000).toInt()
                val percent = current * 100 / (current + remaining).coerceAtLeast(1)
                tracker.trackProgress(videoTracking, percent.toInt(), progressSeconds)
                video.skipOffset?.let { if (progressSeconds >= it) view.enableSkipButton() }
            }
        )
    }

    /**
     * Ignored once the video has ended, since the player is then released.
     */
    internal fun onVideoViewResume(view: VastVideoView) {
        if (videoEnded) return
        source.resumePlayer()
        if (videoPaused) tracker.trackEvent(videoTracking, Event.RESUME)
        videoPaused = false
    }

    /**
     * Ignored after the end; otherwise pauses the player and marks the pause for the next resume.
     */
    internal fun onVideoViewPaused(view: VastVideoView) {
        if (videoEnded) return
        source.pausePlayer()
        videoPaused = true
        tracker.trackEvent(videoTracking, Event.PAUSE)
    }

    /**
     * A skip sends SKIP then CLOSELINEAR and ends the video without calling adCompleted.
     */
    internal fun onVideoViewSkipped(view: VastVideoView) {
        tracker.trackEvent(videoTracking, Event.SKIP)
        tracker.trackEvent(videoTracking, Event.CLOSELINEAR)
        endVideo(view)
    }

    internal fun onVideoViewClicked(view: VastVideoView) {
        // Click tracking entries with a null value are dropped; the rest are sent as one batch
        // before the host hears of the click.
        tracker.trackClick(video.videoClickTracking.orEmpty().mapNotNull { it.value }.map { VastTracker.Click(it) })
        adClicked()
    }

    internal fun onCompanionViewCreated(view: VastCompanionView) {
        // With no image the source closes the view at once; that close also closes the ad.
        val closingView = object : VastCompanionView by view {
            // closeAd runs before the real view closes, so adClosed fires even when the source
            // closes the view rather than onCompanionEnded. closeAd's state check keeps this to
            // one call.
            override fun close() {
                closeAd()
                view.close()
            }
        }
        // The wrapped view is what the source gets, so any close the source triggers passes
        // through the override above.
        source.updateBitmap(closingView, viewModel.companionCreative?.companionClick)
    }

    internal fun onCompanionStarted() {
        tracker.trackEvent(companionTracking, Event.CREATIVEVIEW)
    }

    internal fun onCompanionClicked() {
        // Only the single companionClickTracking URL is tracked, when present; adClicked fires
        // either way.
        viewModel.companionCreative?.companionClickTracking?.let { tracker.trackClick(listOf(VastTracker.Click(it))) }
        adClicked()
    }

    /**
     * CLOSE is tracked even if the ad was already closed; closeAd itself acts only once.
     */
    internal fun onCompanionEnded() {
        tracker.trackEvent(companionTracking, Event.CLOSE)
        closeAd()
    }

    /**
     * Runs once: releases the player and closes the video view. Without a companion the ad closes
     * too; otherwise the end card under the video closes it.
     */
    private fun endVideo(view: VastVideoView) {
        if (videoEnded) return
        videoEnded = true
        source.releasePlayer()
        view.close()
        if (viewModel.companionCreative == null) closeAd()
    }

    private fun closeAd() {
        // Only the first close of a shown ad counts. Moving SHOWING to SHOWN makes later calls
        // from the video, the end card or the wrapped close return here.
        if (state != SHOWING) return
        state = SHOWN
        // Removes viewModel.id from RendererLocator before telling the host.
        RendererLocator.remove(viewModel.id)
        adClosed()
    }

    /**
     * Each setter wraps the callback with a log line. Setting it again replaces the previous
     * callback.
     */
    override fun setOnAdShowStartedListener(callback: () -> Unit) {
        adShowStarted = {
            logger.log(INFO, "Ad started to been shown")
            callback.invoke()
        }
    }

    override fun setOnAdClickedListener(callback: () -> Unit) {
        adClicked = {
            logger.log(INFO, "Ad was clicked")
            callback.invoke()
        }
    }

    override fun setOnAdCompletedListener(callback: () -> Unit) {
        adCompleted = {
            logger.log(INFO, "Ad completed")
            callback.invoke()
        }
    }

    override fun setOnAdClosedListener(callback: () -> Unit) {
        adClosed = {
            logger.log(INFO, "Ad was closed")
            callback.invoke()
        }
    }

    override fun setOnAdShowFailedListener(callback: (Error) -> Unit) {
        // The log carries the error's message and its cause, which is null for errors built from a
        // message alone, such as the one from show.
        adShowFailed = {
            logger.log(ERROR, "Error while showing Ad (${it.message}): ${it.cause}")
            callback.invoke(it)
        }
    }

    override fun setOnAdLoadFailedListener(callback: (Error) -> Unit) {
        adLoadFailed = {
            logger.log(ERROR, "Error while loading Ad (${it.message}): ${it.cause}")
            callback.invoke(it)
        }
    }

    override fun setOnAdLoadedListener(callback: () -> Unit) {
        adLoaded = {
            logger.log(INFO, "Ad was loaded")
            callback.invoke()
        }
    }
}
