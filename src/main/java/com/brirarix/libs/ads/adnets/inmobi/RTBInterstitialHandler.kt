/*
 * Drives an InMobi interstitial through real-time bidding. preload clears the stored bid, attaches
 * a bid listener built around this handler, asks the SDK's preload manager to preload, restarts
 * the stopwatch and logs a bid request; preloadSuccessful and preloadFailed stop the stopwatch and
 * log the latency, and only success records a bid price. Because load and show each replace the
 * SDK listener on the same interstitial, callbacks go to whichever listener was set last. hasCache
 * and getProviderData both treat a positive bid as the sign that a bid is held.
 */
package com.brirarix.libs.ads.adnets.inmobi

import com.inmobi.ads.AdMetaInfo
import com.inmobi.ads.InMobiAdRequestStatus
import com.inmobi.ads.InMobiInterstitial
import com.brirarix.libs.ads.core.domain.AdType
import com.brirarix.libs.ads.core.domain.auctions.BidRequestProviderData
import com.brirarix.libs.ads.core.domain.auctions.InmobiProviderData
import com.brirarix.libs.ads.core.domain.auctions.RealTimeBiddingLogger
import com.brirarix.libs.ads.core.domain.events.ProviderType
import com.brirarix.libs.ads.core.domain.events.RtbBidLatencyEvent
import com.brirarix.libs.ads.core.domain.events.RtbBidRequestEvent
import com.brirarix.libs.ads.core.infrastructure.device.time.MonotonicTimer
import com.brirarix.libs.ads.core.infrastructure.device.time.Stopwatch
import com.brirarix.libs.ads.core.infrastructure.log.LogType
import com.brirarix.libs.ads.core.infrastructure.log.Logger
import com.brirarix.libs.ads.core.infrastructure.log.LoggingPackage
import java.util.concurrent.TimeUnit

class RTBInterstitialHandler(
    private val adType: AdType,
    private val placementId: String,
    private val interstitialAd: InMobiInterstitial,
    private val realTimeBiddingLogger: RealTimeBiddingLogger,
    private var stopwatch: Stopwatch = MonotonicTimer.createStopwatch(),
    private val log: Logger = Logger(RTBInterstitialHandler::class, LoggingPackage.AD_NET)
) : InmobiInterstitialHandler {
    /**
     * A value of 0.0 means no bid is held; only preloadSuccessful sets it, and each preload resets
     * it.
     */
    private var bid: Double = 0.0

    override fun preload() {
        // Clearing the bid first keeps hasCache false and getProviderData null while the new
        // preload is pending, so an earlier price is never reported.
        invalidateBid()
        // The bid listener is attached before the preload starts so its result callbacks reach
        // this handler.
        interstitialAd.setListener(InterstitialBidListener(this))
        interstitialAd.preloadManager.preload()

        // A fresh stopwatch for each preload: a stopwatch adds up all its runs, so reusing one would
        // count the earlier preloads too. Latency is measured from here until preloadSuccessful or
        // preloadFailed stops it.
        stopwatch = MonotonicTimer.createStopwatch().start()
        logRtbRequest()
    }

    override fun preloadSuccessful(adMetaInfo: AdMetaInfo) {
        log.debug("preloadSuccessful", mapOf(
            "type" to LogType.AD_NET
        ))

        bid = adMetaInfo.bid
        // The stopwatch is stopped before it is read, so the reported latency runs from preload to
        // this callback.
        stopwatch.stop()
        logRtbLatency(stopwatch.elapsed(TimeUnit.MILLISECONDS), null)
    }

    override fun preloadFailed(
        interstitial: InMobiInterstitial,
        status: InMobiAdRequestStatus
    ) {
        // The error combines the SDK's status message and code and goes to the latency log; the
        // bid stays 0.0, so no bid is offered.
        val error = Throwable("preload failed ${status.message} ${status.statusCode}")
        log.debug("preloadFailed", mapOf(
            "type" to LogType.AD_NET,
            "error" to error.toString()
        ))

        stopwatch.stop()
        logRtbLatency(stopwatch.elapsed(TimeUnit.MILLISECONDS), error)
    }

    override fun show(showListener: InterstitialShowListener) {
        // Setting the show listener replaces the bid or cache listener, so show events from here
        // on go only to it.
        interstitialAd.setListener(showListener)
        interstitialAd.show()
    }

    override fun load(cacheListener: InterstitialCacheListener) {
        interstitialAd.setListener(cacheListener)
        // Loading goes through the preload manager, unlike the waterfall handler, which calls load
        // on the interstitial itself.
        interstitialAd.preloadManager.load()
    }

    /**
     * Both checks must pass: a bid of 1.5 with the SDK not ready gives false, as does a ready ad
     * whose bid was cleared.
     */
    override fun hasCache(): Boolean = bid > 0 && interstitialAd.isReady

    override fun getProviderData(): BidRequestProviderData? {
        log.debug("getProviderData", mapOf(
            "type" to LogType.AD_NET,
            "bidPrice" to bid
        ))
        // After a failed or pending preload the bid is 0.0, so no provider data is returned for
        // the auction.
        return if (bid > 0) {
            InmobiProviderData("inmobi", bid)
        } else {
            null
        }
    }

    private fun invalidateBid() {
        bid = 0.0
    }

    private fun logRtbRequest() {
        val event = RtbBidRequestEvent(
            adType,
            "inmobi",
            placementId,
            ProviderType.realTimeBidding
        )
        realTimeBiddingLogger.logRtbRequest(event)
    }

    /**
     * The duration is in milliseconds, and error is null on success.
     */
    private fun logRtbLatency(duration: Long, error: Throwable?) {
        val event = RtbBidLatencyEvent(
            adType,
            "inmobi",
            placementId,
            ProviderType.realTimeBidding,
            error,
            duration
        )
        realTimeBiddingLogger.logRtbLatency(event)
    }
}
