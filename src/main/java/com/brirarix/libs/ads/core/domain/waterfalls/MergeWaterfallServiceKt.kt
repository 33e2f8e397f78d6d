@file:JvmName("MergeWaterfallServiceKt")

package com.brirarix.libs.ads.core.domain.waterfalls

import com.brirarix.libs.ads.core.infrastructure.json.GsonProvider

/**
 * Serialises to a JSON array of objects with providerId, placementId and providerType keys.
 */
internal fun List<CachedProvider>.toTrackingValue(): String {
    val trackingProviders = this.map {
        mapOf(
            "providerId" to it.providerId,
            "placementId" to it.placementId,
            "providerType" to it.providerType.toTrackingValue()
        )
    }
    return GsonProvider.gsonInstance.toJson(trackingProviders)
}
