/*
 * Shows a Fyber banner inside the shared banner container and turns the spot's request and view
 * events into AdShowEvent values on the caller's emitter. The full constructor creates an ad spot
 * with an ad-view unit controller and attaches the request listener. onLoadAd then requests an ad
 * for the placement. When the request succeeds, the selected controller gets an events listener,
 * is bound to this view, and viewStarted is emitted. Request failures and display errors emit an
 * error and complete the stream, and onDestroyAd completes it as well.
 */
package com.brirarix.libs.ads.adnets.fyber

import android.content.Context
import com.fyber.inneractive.sdk.external.InneractiveAdRequest
import com.fyber.inneractive.sdk.external.InneractiveAdSpot
import com.fyber.inneractive.sdk.external.InneractiveAdSpotManager
import com.fyber.inneractive.sdk.external.InneractiveAdViewEventsListener
import com.fyber.inneractive.sdk.external.InneractiveAdViewUnitController
import com.fyber.inneractive.sdk.external.InneractiveErrorCode
import com.fyber.inneractive.sdk.external.InneractiveUnitController
import com.brirarix.ads.BannerSize
import com.brirarix.ads.BannerView
import com.brirarix.libs.ads.core.domain.providers.AdShowEvent
import com.brirarix.libs.ads.core.infrastructure.log.LogType
import com.brirarix.libs.ads.core.infrastructure.log.Logger
import com.brirarix.libs.ads.core.infrastructure.log.LoggingPackage
import io.reactivex.ObservableEmitter

class FyberBanner : BannerView {
  internal val log = Logger(FyberBanner::class, LoggingPackage.AD_NET)

  constructor(context: Context?) : super(context)

  constructor(context: Context,
              placementId: String,
              currentAdsShowEmitter: ObservableEmitter<AdShowEvent>)
    : this(context) {
    // onLoadAd and the listeners depend on the placement, emitter and spot assigned in this
    // constructor.
    this.placementId = placementId
    this.showEmitter = currentAdsShowEmitter

    spot = InneractiveAdSpotManager.get().createSpot()
    spot?.addUnitController(InneractiveAdViewUnitController())
    spot?.setRequestListener(spotListener)
  }

  /**
   * Nullable and not private; every use goes through a safe call except the controller cast in the
   * success callback.
   */
  var spot: InneractiveAdSpot? = null

  private lateinit var placementId: String

  private lateinit var showEmitter: ObservableEmitter<AdShowEvent>

  private val spotListener = object : InneractiveAdSpot.RequestListener {
    override fun onInneractiveSuccessfulAdRequest(ad: InneractiveAdSpot) {
      log.debug("onInneractiveSuccessfulAdRequest", mapOf("type" to LogType.AD_NET))
      // The cast assumes the selected controller is the InneractiveAdViewUnitController, which is
      // the only controller this class adds to the spot.
      val controller = spot?.selectedUnitController as InneractiveAdViewUnitController
      controller.eventsListener = object : InneractiveAdViewEventsListener {
        override fun onAdImpression(adSpot: InneractiveAdSpot) {
          log.debug("onAdImpression", mapOf("type" to LogType.AD_NET))
        }

        override fun onAdClicked(adSpot: InneractiveAdSpot) {
          log.debug("onAdClicked", mapOf("type" to LogType.AD_NET))
          // Among the view events, only clicks and error states produce AdShowEvents; the rest are
          // only logged.
          showEmitter.onNext(AdShowEvent.viewClicked())
        }

        override fun onAdWillCloseInternalBrowser(adSpot: InneractiveAdSpot) {
          log.debug("onAdWillCloseInternalBrowser", mapOf("type" to LogType.AD_NET))
        }

        override fun onAdWillOpenExternalApp(adSpot: InneractiveAdSpot) {
          log.debug("onAdWillOpenExternalApp", mapOf("type" to LogType.AD_NET))
        }

        override fun onAdEnteredErrorState(adSpot: InneractiveAdSpot, error: InneractiveUnitController.AdDisplayError) {
          log.debug("onAdEnteredErrorState", mapOf("type" to LogType.AD_NET))
          // The display error's message is added to the text, and completion follows, so the
          // stream ends here.
          showEmitter.onNext(AdShowEvent.viewError("$FAILED_TO_DISPLAY_BANNER, Throwable: ${error.message}"))
          showEmitter.onComplete()
        }

        override fun onAdExpanded(adSpot: InneractiveAdSpot) {
          log.debug("onAdExpanded", mapOf("type" to LogType.AD_NET))
        }

        override fun onAdResized(adSpot: InneractiveAdSpot) {
          log.debug("onAdResized", mapOf("type" to LogType.AD_NET))
        }

        override fun onAdCollapsed(adSpot: InneractiveAdSpot) {
          log.debug("onAdCollapsed", mapOf("type" to LogType.AD_NET))
        }
      }
      // Binding happens before viewStarted is emitted, so the event comes after the ad view is
      // attached to this banner.
      controller.bindView(this@FyberBanner)
      showEmitter.onNext(AdShowEvent.viewStarted())
    }

    override fun onInneractiveFailedAdRequest(adSpot: InneractiveAdSpot, errorCode: InneractiveErrorCode) {
      log.debug("onInneractiveFailedAdRequest", mapOf("type" to LogType.AD_NET))
      // The error code's enum name is appended after FAILED_TO_DISPLAY_BANNER, and completion ends
      // the stream.
      showEmitter.onNext(AdShowEvent.viewError("$FAILED_TO_DISPLAY_BANNER, ErrorCode: ${errorCode.name}"))
      showEmitter.onComplete()
    }
  }

  override fun onLoadAd() {
    // The result arrives through spotListener, which binds the view on success.
    spot?.requestAd(InneractiveAdRequest(placementId))
  }

  override fun onDestroyAd() {
    // The stream is completed before the spot is destroyed, whether or not the ad was ever shown.
    showEmitter.onComplete()
    spot?.destroy()
  }

  /**
   * Left empty: requested banner sizes have no effect on the Fyber spot.
   */
  override fun onSetBannerSize(bannerSize: BannerSize?) {
  }
}
