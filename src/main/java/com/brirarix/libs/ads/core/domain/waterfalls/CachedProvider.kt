/*
 * Value holder for one cached provider's ids and type, whose toString prints them as a Triple
 * using the type's tracking value.
 */
package com.brirarix.libs.ads.core.domain.waterfalls

import com.brirarix.libs.ads.core.domain.events.ProviderType

class CachedProvider(
    val providerId: String,
    val placementId: String,
    val providerType: ProviderType
) {

    override fun toString(): String = Triple(providerId, placementId, providerType.toTrackingValue()).toString()

}
