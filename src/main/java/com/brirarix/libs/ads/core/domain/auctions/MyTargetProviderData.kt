/*
 * Builds this provider's bid-request payload: "providerId" with the name, and the bidder token
 * nested under that name as "buyer_uid".
 */
package com.brirarix.libs.ads.core.domain.auctions

class MyTargetProviderData(
    val name: String = "mytarget",
    val bidderToken: String
) : BidRequestProviderData {

    override fun toProviderData(): Map<String, Any> {
        return mapOf(
            "providerId" to name,
            name to mapOf(
                "buyer_uid" to bidderToken
            )
        )
    }
}
