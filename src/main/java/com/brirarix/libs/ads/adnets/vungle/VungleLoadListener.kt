/*
 * Adapts the Vungle load-ad callback to an RxJava Single of AdCacheResult. A loaded ad resolves it
 * as success. A load error resolves it as a provider-fail value holding the exception's localized
 * message, so failures never arrive as error signals.
 */
package com.brirarix.libs.ads.adnets.vungle

import com.brirarix.libs.ads.core.domain.providers.AdCacheResult
import com.brirarix.libs.ads.core.domain.providers.AdCacheResultProviderFail
import com.brirarix.libs.ads.core.domain.providers.AdCacheResultSuccess
import com.brirarix.libs.ads.core.infrastructure.log.LogType
import com.brirarix.libs.ads.core.infrastructure.log.Logger
import com.brirarix.libs.ads.core.infrastructure.log.LoggingPackage
import com.vungle.warren.LoadAdCallback
import com.vungle.warren.error.VungleException
import io.reactivex.SingleEmitter

internal class VungleLoadListener(private val emitter: SingleEmitter<AdCacheResult>) : LoadAdCallback {
  private val log = Logger(VungleLoadListener::class, LoggingPackage.AD_NET)

  /**
   * The id is only logged, so a load reported for any id resolves the emitter.
   */
  override fun onAdLoad(id: String) {
    log.debug("onAdLoad", mapOf("type" to LogType.AD_NET, "id" to id))
    emitter.onSuccess(AdCacheResultSuccess())
  }

  override fun onError(id: String, exception: VungleException) {
    log.debug("on error", mapOf("type" to LogType.AD_NET, "id" to id, "error" to exception.toString()))
    // The !! requires a non-null localized message. With null it throws a NullPointerException
    // before the emitter is resolved.
    emitter.onSuccess(AdCacheResultProviderFail(exception.localizedMessage!!))
  }
}
