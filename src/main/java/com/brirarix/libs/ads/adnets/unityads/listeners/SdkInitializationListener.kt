/*
 * Bridges Unity Ads initialization callbacks into an RxJava Single. Whichever callback fires
 * resolves the emitter, and failure also arrives as a value through onSuccess rather than as an
 * error signal.
 */
package com.brirarix.libs.ads.adnets.unityads.listeners

import com.brirarix.libs.ads.core.domain.providers.InitializationResult
import com.brirarix.libs.ads.core.domain.providers.InitializationResultFail
import com.brirarix.libs.ads.core.domain.providers.InitializationResultSuccess
import com.brirarix.libs.ads.core.infrastructure.log.Logger
import com.unity3d.ads.IUnityAdsInitializationListener
import com.unity3d.ads.UnityAds.UnityAdsInitializationError
import io.reactivex.SingleEmitter
import java.util.Locale

class SdkInitializationListener(
  private val emitter: SingleEmitter<InitializationResult>,
  private val logger: Logger
) : IUnityAdsInitializationListener {

  override fun onInitializationComplete() {
    logger.debug("onInitializationComplete")
    emitter.onSuccess(InitializationResultSuccess())
  }

  override fun onInitializationFailed(error: UnityAdsInitializationError, message: String) {
    logger.debug("onInitializationFailed", mapOf("error" to error, "reason" to message))
    // The failure text joins the lowercased error name and the SDK message, so INVALID_ARGUMENT
    // with message "x" becomes "invalid_argument: x". Locale.ROOT keeps the lowercasing the same
    // on every device locale.
    emitter.onSuccess(InitializationResultFail("${error.name.toLowerCase(Locale.ROOT)}: $message"))
  }
}
