/*
 * Builds this provider's bid-request payload: "providerId" with the name, plus the buyer id and
 * SDK version nested under that same name.
 */
package com.brirarix.libs.ads.core.domain.auctions

class MintegralProviderData(
    val name: String = "mintegral",
    val buyerIdClient: String,
    val sdkVersion: String
) : BidRequestProviderData {

    override fun toProviderData(): Map<String, Any> {
        return mapOf(
            "providerId" to name,
            name to mapOf(
                "buyer_id" to buyerIdClient,
                "sdk_version" to sdkVersion
            )
        )
    }
}
