/*
 * Default factory: each call builds a new FyberInterstitialListener and passes the given arguments
 * through unchanged. Code that depends on DependencyFactory can be handed a different
 * implementation.
 */
package com.brirarix.libs.ads.adnets.fyber

import android.content.Context
import com.brirarix.libs.ads.core.domain.AdType
import com.brirarix.libs.ads.core.domain.providers.AdCacheResult
import io.reactivex.SingleEmitter

class DependencyFactoryImpl : DependencyFactory {
  override fun createInterstitialListener(
          context: Context,
          adType: AdType,
          placementId: String,
          emitter: SingleEmitter<AdCacheResult>)
          : FyberInterstitialListener {

    return FyberInterstitialListener(context, adType, placementId, emitter)
  }
}
