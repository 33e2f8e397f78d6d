/*
 * Abstracts how Vungle load and play listeners are created, each bound to the RxJava emitter it
 * feeds. Code that uses it can then be handed another implementation.
 */
package com.brirarix.libs.ads.adnets.vungle

import com.brirarix.libs.ads.core.domain.AdType
import com.brirarix.libs.ads.core.domain.providers.AdCacheResult
import com.brirarix.libs.ads.core.domain.providers.AdShowEvent
import io.reactivex.ObservableEmitter
import io.reactivex.SingleEmitter

internal interface DependencyFactory {
  fun createVungleLoadListener(emitter: SingleEmitter<AdCacheResult>): VungleLoadListener
  fun createVunglePlayAdListener(emitter: ObservableEmitter<AdShowEvent>, adType: AdType): VunglePlayAdListener
}
