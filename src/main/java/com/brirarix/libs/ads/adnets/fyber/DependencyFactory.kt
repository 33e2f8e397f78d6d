/*
 * Abstracts how the Fyber interstitial listener is built from the context, ad type, placement and
 * the emitter for cache results, so the concrete factory can be replaced.
 */
package com.brirarix.libs.ads.adnets.fyber

import android.content.Context
import com.brirarix.libs.ads.core.domain.AdType
import com.brirarix.libs.ads.core.domain.providers.AdCacheResult
import io.reactivex.SingleEmitter

interface DependencyFactory {

  fun createInterstitialListener(
          context: Context,
          adType: AdType,
          placementId: String,
          emitter: SingleEmitter<AdCacheResult>
  )
          : FyberInterstitialListener

}
