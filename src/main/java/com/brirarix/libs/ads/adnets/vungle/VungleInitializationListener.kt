/*
 * Adapts the Vungle SDK initialization callback to an RxJava Single of InitializationResult.
 * Success and error both resolve the emitter through onSuccess, and an error becomes a failure
 * value holding the exception's localized message. Auto-cache availability is only logged and
 * never resolves the Single.
 */
package com.brirarix.libs.ads.adnets.vungle

import com.brirarix.libs.ads.core.domain.providers.InitializationResult
import com.brirarix.libs.ads.core.domain.providers.InitializationResultFail
import com.brirarix.libs.ads.core.domain.providers.InitializationResultSuccess
import com.brirarix.libs.ads.core.infrastructure.log.LogType
import com.brirarix.libs.ads.core.infrastructure.log.Logger
import com.brirarix.libs.ads.core.infrastructure.log.LoggingPackage
import com.vungle.warren.InitCallback
import com.vungle.warren.error.VungleException
import io.reactivex.SingleEmitter

internal class VungleInitializationListener(private val emitter: SingleEmitter<InitializationResult>) : InitCallback {
  /**
   * Each listener creates its own logger, tagged with this class and the ad-net package.
   */
  private val log = Logger(VungleInitializationListener::class, LoggingPackage.AD_NET)

  override fun onSuccess() {
    emitter.onSuccess(InitializationResultSuccess())
    log.debug("init success", mapOf("type" to LogType.AD_NET))
  }

  override fun onAutoCacheAdAvailable(placementId: String?) {
    log.debug("init onAutoCacheAdAvailable", mapOf("type" to LogType.AD_NET))
  }

  override fun onError(exception: VungleException) {
    emitter.onSuccess(InitializationResultFail(exception.localizedMessage))
    log.debug("init onError", mapOf("type" to LogType.AD_NET, "error" to exception.localizedMessage))
  }
}
