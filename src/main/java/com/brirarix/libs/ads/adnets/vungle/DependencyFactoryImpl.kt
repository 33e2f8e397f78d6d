/*
 * Stateless default factory that builds each listener straight from its arguments. Each call
 * returns a new instance, so every emitter gets its own listener.
 */
package com.brirarix.libs.ads.adnets.vungle

import com.brirarix.libs.ads.core.domain.AdType
import com.brirarix.libs.ads.core.domain.providers.AdCacheResult
import com.brirarix.libs.ads.core.domain.providers.AdShowEvent
import io.reactivex.ObservableEmitter
import io.reactivex.SingleEmitter

internal class DependencyFactoryImpl : DependencyFactory {
  override fun createVungleLoadListener(emitter: SingleEmitter<AdCacheResult>) = VungleLoadListener(emitter)
  override fun createVunglePlayAdListener(emitter: ObservableEmitter<AdShowEvent>, adType: AdType) =
    VunglePlayAdListener(emitter, adType)
}
