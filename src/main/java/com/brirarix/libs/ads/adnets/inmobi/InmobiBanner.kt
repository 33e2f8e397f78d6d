/*
 * Wraps an InMobi SDK banner in the app's BannerView. The three-argument constructor creates the
 * SDK banner and a listener that pushes load results into the show emitter. onSetBannerSize
 * attaches the banner to the layout, onLoadAd starts loading with auto-refresh, and onDestroyAd
 * completes the emitter and destroys the banner. showEmitter is lateinit, so onDestroyAd needs
 * that constructor to have run.
 */
package com.brirarix.libs.ads.adnets.inmobi

import android.content.Context
import android.widget.RelativeLayout
import com.inmobi.ads.InMobiBanner
import com.inmobi.ads.listeners.BannerAdEventListener
import com.brirarix.ads.BannerSize
import com.brirarix.ads.BannerView
import com.brirarix.libs.ads.core.domain.providers.AdShowEvent
import com.brirarix.libs.ads.core.infrastructure.log.Logger
import com.brirarix.libs.ads.core.infrastructure.log.LoggingPackage
import io.reactivex.ObservableEmitter
import kotlin.math.roundToInt

class InmobiBanner(context: Context?) : BannerView(context) {
  private val log = Logger(InmobiBanner::class, LoggingPackage.AD_NET)

  private lateinit var showEmitter: ObservableEmitter<AdShowEvent>

  private var inmobiBannerView: InMobiBanner? = null
  private lateinit var inMobiListener: BannerAdEventListener

  constructor(context: Context, placementId: Long, currentAdsShowEmitter: ObservableEmitter<AdShowEvent>) : this(context) {
    showEmitter = currentAdsShowEmitter
    inmobiBannerView = InMobiBanner(context, placementId)
    inMobiListener = InmobiBannerListener(log, showEmitter)
    inmobiBannerView?.setListener(inMobiListener)
  }

  override fun onSetBannerSize(bannerSize: BannerSize?) {
    if (bannerSize != null) {
      // The size passed in only decides whether the view is added. The layout always uses SMALL's
      // width and height, pinned to the bottom centre of the parent.
      val params = RelativeLayout.LayoutParams(toPixelUnits(BannerSize.SMALL.width), toPixelUnits(BannerSize.SMALL.height))
      params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
      params.addRule(RelativeLayout.CENTER_HORIZONTAL)
      inmobiBannerView?.setLayoutParams(params)
      addView(inmobiBannerView)
    }
  }

  private fun toPixelUnits(dipUnit: Int): Int {
    // Converts dp to pixels and rounds. For example, 50 dp at density 2.625 gives 131.25, which
    // rounds to 131 px.
    return (dipUnit * resources.displayMetrics.density).roundToInt()
  }

  override fun onLoadAd() {
    inmobiBannerView?.load()
    // The refresh interval is set after load() is called.
    inmobiBannerView?.setRefreshInterval(30) // seconds
  }

  override fun onDestroyAd() {
    // The show stream is completed before the banner is destroyed.
    showEmitter.onComplete()
    inmobiBannerView?.destroy()
  }
}
