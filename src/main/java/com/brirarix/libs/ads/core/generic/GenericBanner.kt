/*
 * Shows a banner by passing this view to the renderer and relays the renderer's start, failure and
 * click callbacks as show events, completing the stream on failure or destroy.
 */
package com.brirarix.libs.ads.core.generic

import android.content.Context
import com.brirarix.ads.BannerSize
import com.brirarix.ads.BannerView
import com.brirarix.libs.ads.core.domain.providers.AdShowEvent
import com.brirarix.renderer.Renderer
import io.reactivex.ObservableEmitter

class GenericBanner(context: Context, val showEmitter: ObservableEmitter<AdShowEvent>, val renderer: Renderer) : BannerView(context) {

  init {
    renderer.setOnAdShowStartedListener {
      showEmitter.onNext(AdShowEvent.viewStarted())
    }

    // A failure emits an error event, using a fallback message when the error has no localized
    // one, then completes the stream.
    renderer.setOnAdShowFailedListener { error ->
      showEmitter.onNext(AdShowEvent.viewError(error.localizedMessage ?: "Ad show failed due to unknown cause"))
      showEmitter.onComplete()
    }

    renderer.setOnAdClickedListener {
      showEmitter.onNext(AdShowEvent.viewClicked())
    }
  }

  override fun onLoadAd() {
    renderer.show(this)
  }

  override fun onDestroyAd() {
    showEmitter.onComplete()
  }

  /**
   * Banner size changes are ignored.
   */
  override fun onSetBannerSize(bannerSize: BannerSize?) {
  }

}
