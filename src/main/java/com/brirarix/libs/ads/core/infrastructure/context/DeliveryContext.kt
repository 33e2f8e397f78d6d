/*
 * Plain mutable state with no locking: the code that builds the SDK writes these fields, and later
 * readers, such as the dependency wiring, take whatever values are there at that moment.
 */
package com.brirarix.libs.ads.core.infrastructure.context

import android.content.Context
import com.brirarix.ads.BannerEventListener
import com.brirarix.ads.InterstitialEventListener
import com.brirarix.ads.RewardedEventListener
import com.brirarix.libs.ads.core.infrastructure.providers.ProvidersResource

/**
 * Process-wide holder of what the SDK build hands on: the context, the host's listeners and an
 * optional provider list replacing the built-in one.
 */
object DeliveryContext {
    /**
     * Reading this before it is assigned throws UninitializedPropertyAccessException.
     */
    lateinit var context: Context
    var bannerListener: BannerEventListener? = null
    var interstitialEventListener: InterstitialEventListener? = null
    var rewardedEventListener: RewardedEventListener? = null
    var providersResource: ProvidersResource? = null
}
