/*
 * Picks the connectivity tracker that fits the running Android version.
 */
package com.brirarix.libs.ads.core.infrastructure

import android.content.Context
import android.os.Build
import com.brirarix.libs.ads.core.domain.InternetConnectionService

class AndroidInternetConnectionServiceFactory {

  /**
   * Below API 23 (M) it uses the watermark service, since the callback service requires M.
   */
  fun create(context: Context): InternetConnectionService =
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
      InternetConnectionServiceWithWatermark(context)
    else
      InternetConnectionServiceWithNetworkCallbacks(context)
}
