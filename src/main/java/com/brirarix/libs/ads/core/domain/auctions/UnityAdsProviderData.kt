/*
 * Builds bid request data that names the provider under providerId and nests the buyer id under
 * that same name.
 */
package com.brirarix.libs.ads.core.domain.auctions

class UnityAdsProviderData(val name: String = "unityads", private val buyerId: String) :
    BidRequestProviderData {
    override fun toProviderData(): Map<String, Any> {
        return mapOf(
            "providerId" to name,
            name to mapOf(
                "buyer_id" to buyerId
            )
        )
    }

}
