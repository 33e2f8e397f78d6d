/*
 * Reports a fixed id and reads the initialization state from the UnityAds SDK on every access,
 * never caching it.
 */
package com.brirarix.libs.ads.adnets.unityads

import com.unity3d.ads.UnityAds

internal class ProviderInfoImpl : ProviderInfo {

    override val providerId: String
        get() = "unityads"

    override val initialized: Boolean
        get() = UnityAds.isInitialized()
}
