/*
 * Puts the static SDK lookup and the advertising-id lookup behind an object, so the provider can
 * be given a replacement through its constructor.
 */
package com.brirarix.libs.ads.adnets.applovin

import android.content.Context
import com.applovin.sdk.AppLovinSdk
import com.applovin.sdk.AppLovinSdkSettings
import com.brirarix.libs.ads.core.infrastructure.device.DefaultIdForAdvertisingService
import com.brirarix.libs.ads.core.infrastructure.device.IdForAdvertisingService

class AppLovinBridge {

  /**
   * Builds new settings from the context on each call and passes them with the key to
   * AppLovinSdk.getInstance.
   */
  fun getAppLovinSdkInstance(sdkKey: String, context: Context): AppLovinSdk =
          AppLovinSdk.getInstance(sdkKey, AppLovinSdkSettings(context), context)

  fun getIdForAdvertisingService(context: Context): IdForAdvertisingService =
          DefaultIdForAdvertisingService(context)
}
