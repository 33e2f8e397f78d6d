/*
 * Keeps the latest no-ad timestamp for each ad type in a concurrent map.
 */
package com.brirarix.libs.ads.core.domain.events

import com.brirarix.libs.ads.core.domain.AdType
import java.util.concurrent.ConcurrentHashMap

class NoAdAvailableRepository {

    private var noAdsAvailableMap: MutableMap<NoAdAvailableKey, NoAdAvailableInformation> =
        ConcurrentHashMap<NoAdAvailableKey, NoAdAvailableInformation>()

    fun put(adType: AdType, time: Long) {
        val key = NoAdAvailableKey(
            adType = adType
        )
        // The same adType yields an equal key, so this overwrites any earlier timestamp.
        noAdsAvailableMap[key] = NoAdAvailableInformation(adType = adType, timestamp = time)
    }

    fun get(adType: AdType): NoAdAvailableInformation? {
        val key = NoAdAvailableKey(
            adType = adType
        )
        // Returns null when no record has been stored for this type.
        return noAdsAvailableMap[key]
    }
}
