/*
 * Banner view backed by an AdMob AdView that reports its life cycle as AdShowEvent items on an
 * RxJava emitter. The secondary constructor sets up the emitter, the AdView and the request. When
 * BannerView first sizes itself, onSetBannerSize maps the chosen size to an AdMob size and
 * onLoadAd starts the load. Listener callbacks then emit start, error or click events, and a load
 * failure or destroy completes the emitter.
 */
package com.brirarix.libs.ads.adnets.admob

import android.content.Context
import android.view.View
import android.widget.RelativeLayout
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.brirarix.ads.BannerSize
import com.brirarix.ads.BannerView
import com.brirarix.libs.ads.core.domain.providers.AdShowEvent
import com.brirarix.libs.ads.core.infrastructure.log.LogType
import com.brirarix.libs.ads.core.infrastructure.log.Logger
import com.brirarix.libs.ads.core.infrastructure.log.LoggingPackage
import io.reactivex.ObservableEmitter

internal class AdmobBanner(context: Context?) : BannerView(context) {
    private val log = Logger(AdmobBanner::class, LoggingPackage.AD_NET)

    private val admobBannerListener = object : AdListener() {
        override fun onAdLoaded() {
            log.debug("onAdLoaded", mapOf("type" to LogType.AD_NET))
            // The AdView is attached after its first ad loads, and it fills this banner; a refresh
            // loads into the view already attached.
            if (adView.parent == null) addView(
                adView,
                RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT
                )
            )
            adView.visibility = View.VISIBLE
            showEmitter.onNext(
                AdShowEvent.viewStarted()
            )
        }

        // Emits an error that carries the AdMob error code, then completes the stream, so later
        // events are not delivered to subscribers.
        override fun onAdFailedToLoad(errorCode: Int) {
            log.debug("onAdFailedToLoad", mapOf("type" to LogType.AD_NET))
            showEmitter.onNext(
                AdShowEvent.viewError("FailedToLoadBanner, ErrorCode: \"$errorCode\"")
            )
            showEmitter.onComplete()
        }

        // Opening the ad and clicking it both emit viewClicked.
        override fun onAdOpened() {
            log.debug("onAdOpened", mapOf("type" to LogType.AD_NET))
            showEmitter.onNext(
                AdShowEvent.viewClicked()
            )
        }

        override fun onAdClicked() {
            log.debug("onAdClicked", mapOf("type" to LogType.AD_NET))
            showEmitter.onNext(
                AdShowEvent.viewClicked()
            )
        }
    }

    /**
     * These fields are set only in the secondary constructor, which must be used before any size
     * change, load or destroy reaches them.
     */
    private lateinit var showEmitter: ObservableEmitter<AdShowEvent>
    private lateinit var adView: AdView
    private lateinit var adRequest: AdRequest

    constructor(
        context: Context,
        placementId: String,
        request: AdRequest,
        showEmitter: ObservableEmitter<AdShowEvent>
    ) : this(context) {
        this.showEmitter = showEmitter
        adView = AdView(context)
        adView.adUnitId = placementId
        adView.adListener = admobBannerListener
        adRequest = request
    }

    /**
     * SMALL, MEDIUM and LARGE map to AdMob's BANNER, FULL_BANNER and LEADERBOARD. A null size
     * leaves the AdView size unset.
     */
    override fun onSetBannerSize(bannerSize: BannerSize?) {
        bannerSize?.let {
            when (it) {
                BannerSize.SMALL -> adView.setAdSize(AdSize.BANNER)
                BannerSize.MEDIUM -> adView.setAdSize(AdSize.FULL_BANNER)
                BannerSize.LARGE -> adView.setAdSize(AdSize.LEADERBOARD)
            }
        }
    }

    override fun onLoadAd() {
        adView.loadAd(adRequest)
    }

    /**
     * Completes the stream before destroying the AdView, so subscribers see the end even when no
     * ad ever loaded.
     */
    override fun onDestroyAd() {
        showEmitter.onComplete()
        adView.destroy()
    }
}
