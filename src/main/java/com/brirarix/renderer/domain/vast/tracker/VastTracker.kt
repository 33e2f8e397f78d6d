/*
 * Fires VAST tracking URLs through the given HTTP tracker for playback progress, impressions,
 * clicks and named player events. trackProgress remembers the last second and the last quartile it
 * handled, so repeated calls with the same values send nothing again. The other methods only
 * filter tracking entries by event name and call each URL. Every request goes through callHttp,
 * which logs and swallows exceptions so that one failing URL does not stop the rest.
 */
package com.brirarix.renderer.domain.vast.tracker

import com.brirarix.renderer.domain.LogLevel
import com.brirarix.renderer.domain.StdOutLogger
import com.brirarix.renderer.domain.vast.model.Impression
import com.brirarix.renderer.domain.vast.model.Tracking
import java.text.ParsePosition
import java.text.SimpleDateFormat

class VastTracker(
    private val httpTracker: HttpTracker,
    logLevel: LogLevel = LogLevel.DEBUG
) {
    /**
     * Holds the last second passed to trackProgress and is null before the first call, so
     * second-based entries fire each time the second changes.
     */
    private var progressInSecondsTracked: Int? = null
    /**
     * Holds the last quartile sent, so a quartile fires once while the percentage stays in its
     * band, and fires again only after moving to another band and back.
     */
    private var progressTracked: ProgressEvent? = null
    private val logger = StdOutLogger(logLevel)

    fun trackProgress(
        tracking: List<Tracking>,
        percentProgressed: Int,
        progressSeconds: Int = 0
    ) {

        if (progressInSecondsTracked == null || progressSeconds != progressInSecondsTracked) {
            // Only progress entries reach offsetToSeconds; a missing, percentage or malformed
            // offset matches no second.
            val trackers = tracking.filter { it.event == "progress" && offsetToSeconds(it.offset) == progressSeconds }
            callAll(trackers)
            progressInSecondsTracked = progressSeconds
        }

        // For example, 60 percent maps to MIDPOINT. Values below 0 or above 100 return here, after
        // second-based tracking has already run.
        val toTrack = when (percentProgressed) {
            in 0..24 -> ProgressEvent.START
            in 25..49 -> ProgressEvent.FIRSTQUARTILE
            in 50..74 -> ProgressEvent.MIDPOINT
            in 75..99 -> ProgressEvent.THIRDQUARTILE
            100 -> ProgressEvent.COMPLETE
            else -> return
        }

        if (toTrack == progressTracked) {
            return
        }
        progressTracked = toTrack
        val trackers = tracking.filter { it.event == toTrack.str }
        callAll(trackers)
    }

    fun trackImpression(impression: Impression) {
        logger.log(LogLevel.DEBUG, "Will call impression: ${impression.id}  ${impression.value}")
        // An impression without a URL is only logged.
        impression.value?.let { callHttp(it) }
    }

    private fun offsetToSeconds(offset: String?): Int? {
        // For example, "00:01:30" becomes 90 seconds; anything else gives null.
        val date = SimpleDateFormat("HH:mm:ss").parse(offset ?: return null, ParsePosition(0))
        return date?.let { it.hours * 3600 + it.minutes * 60 + it.seconds }
    }

    private enum class ProgressEvent(val str: String) {
        START("start"),
        FIRSTQUARTILE("firstQuartile"),
        MIDPOINT("midpoint"),
        THIRDQUARTILE("thirdQuartile"),
        COMPLETE("complete")
    }

    fun trackEvent(tracking: List<Tracking>, event: Event) {
        // Every entry whose event equals the enum's string is called, duplicates included.
        val trackers = tracking.filter { it.event == event.str }
        callAll(trackers)
    }

    enum class Event(val str: String) {
        MUTE("mute"),
        UNMUTE("unmute"),
        PAUSE("pause"),
        RESUME("resume"),
        SKIP("skip"),
        LOADED("loaded"),
        CLOSELINEAR("closeLinear"),
        CREATIVEVIEW("creativeView"),
        CLOSE("close")
    }

    data class Click(val url: String)

    fun trackClick(clicks: List<Click>) {
        clicks.forEach {
            logger.log(LogLevel.DEBUG, "Will track click (url: ${it.url}")
            callHttp(it.url)
        }
    }

    private fun callAll(tracking: List<Tracking>) {
        tracking.forEach {
            logger.log(LogLevel.DEBUG, "Will track: ${it.event} (offset: ${it.offset}) to: ${it.value}")
            it.value?.let { url -> callHttp(url) }
        }
    }

    /**
     * Tracker exceptions are logged at ERROR level and not rethrown.
     */
    private fun callHttp(url: String) {
        try {
            httpTracker.callHttp(url)
        } catch (e: Exception) {
            logger.log(LogLevel.ERROR, "Failed to call '$url': ${e.localizedMessage}")
        }
    }
}
