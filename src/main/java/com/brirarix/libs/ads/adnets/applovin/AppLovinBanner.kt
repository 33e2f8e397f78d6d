/*
 * Wraps an AppLovin ad view inside the shared banner container and turns the SDK's load, display
 * and click callbacks into AdShowEvent values on the emitter the caller passes in. The full
 * constructor picks the ad size, attaches all three listeners to the view and starts the load at
 * once, so the request is already running before onLoadAd adds the view to the layout. A received
 * ad is rendered into that view. A failed load reports an error and completes the emitter, and
 * destroying the banner completes it too.
 */
package com.brirarix.libs.ads.adnets.applovin

import android.content.Context
import android.widget.RelativeLayout
import com.applovin.adview.AppLovinAdView
import com.applovin.sdk.AppLovinAd
import com.applovin.sdk.AppLovinAdClickListener
import com.applovin.sdk.AppLovinAdDisplayListener
import com.applovin.sdk.AppLovinAdLoadListener
import com.applovin.sdk.AppLovinAdSize
import com.applovin.sdk.AppLovinSdk
import com.applovin.sdk.AppLovinSdkUtils
import com.brirarix.ads.BannerSize
import com.brirarix.ads.BannerView
import com.brirarix.libs.ads.core.domain.providers.AdShowEvent
import com.brirarix.libs.ads.core.infrastructure.log.LogType
import com.brirarix.libs.ads.core.infrastructure.log.Logger
import com.brirarix.libs.ads.core.infrastructure.log.LoggingPackage
import io.reactivex.ObservableEmitter
import kotlin.random.Random

class AppLovinBanner : BannerView {

  private val log = Logger(AppLovinBanner::class, LoggingPackage.AD_NET)

  constructor(context: Context?) : super(context)

  constructor(
          context: Context,
          sdk: AppLovinSdk,
          placementId: String,
          showEmitter: ObservableEmitter<AdShowEvent>)
    : this(context) {

    // Tablets get the LEADER size and other devices the standard BANNER size; onLoadAd reads this
    // size back to set the view height.
    val adSize = if (AppLovinSdkUtils.isTablet(context)) AppLovinAdSize.LEADER else AppLovinAdSize.BANNER
    adView = AppLovinAdView(sdk, adSize, context)
    adView?.id = Random.nextInt()
    adView?.setAdClickListener(clickListener)
    adView?.setAdLoadListener(loadListener)
    adView?.setAdDisplayListener(displayListener)
    // The listener passed here is the same one set on the view, so adReceived renders the loaded
    // ad into adView.
    sdk.adService.loadNextAdForZoneId(placementId, loadListener)
    this.showEmitter = showEmitter
  }

  /**
   * Null for banners built with the single-argument constructor; every callback reaches it through
   * safe calls.
   */
  private var adView: AppLovinAdView? = null
  /**
   * The emitter belongs to the caller's show stream; this class adds events to it and completes it
   * on a load failure or on destroy.
   */
  private lateinit var showEmitter: ObservableEmitter<AdShowEvent>

  private val loadListener = object : AppLovinAdLoadListener {
    override fun adReceived(ad: AppLovinAd) {
      log.debug("adReceived", mapOf("type" to LogType.AD_NET))
      adView?.renderAd(ad)
    }

    override fun failedToReceiveAd(errorCode: Int) {
      log.debug("failedToReceiveAd", mapOf("type" to LogType.AD_NET))
      // The SDK error code is put into the error text, and completing the stream right after means
      // no later events from this banner reach the subscriber.
      showEmitter.onNext(AdShowEvent.viewError("FailedToReceiveBanner, ErrorCode: $errorCode"))
      showEmitter.onComplete()
    }
  }

  private val displayListener = object : AppLovinAdDisplayListener {
    override fun adDisplayed(ad: AppLovinAd) {
      log.debug("adDisplayed", mapOf("type" to LogType.AD_NET))
      // Only the start of display is reported here; adHidden only logs and emits nothing.
      showEmitter.onNext(AdShowEvent.viewStarted())
    }

    override fun adHidden(ad: AppLovinAd) {
      log.debug("adHidden", mapOf("type" to LogType.AD_NET))
    }
  }

  private val clickListener = object : AppLovinAdClickListener {
    override fun adClicked(ad: AppLovinAd) {
      log.debug("adClicked", mapOf("type" to LogType.AD_NET))
      showEmitter.onNext(AdShowEvent.viewClicked())
    }
  }

  /**
   * The height is the ad size's (50 dp, or 90 dp for LEADER) and the width fills the parent. For
   * example, a 50 dp banner at density 2.0 is 100 px high.
   */
  override fun onLoadAd() {
    // The non-null assertion means this works only on banners built with the full constructor.
    addView(adView,
            RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                                        AppLovinSdkUtils.dpToPx(this.context, adView!!.size.height)))
  }

  override fun onDestroyAd() {
    // The show stream ends whenever the container tears down the banner, even without an error,
    // and the view is destroyed after that.
    showEmitter.onComplete()
    adView?.destroy()
  }

  /**
   * Left empty: the size is fixed by device type in the constructor, so requested banner sizes
   * have no effect.
   */
  override fun onSetBannerSize(bannerSize: BannerSize?) {
  }
}
