/*
 * Builds this provider's bid-request payload: "providerId" with the name, and the bid price nested
 * under that name as "bidprice".
 */
package com.brirarix.libs.ads.core.domain.auctions

class InmobiProviderData(
    val name: String = "inmobi",
    val bidPrice: Double
) : BidRequestProviderData {

    override fun toProviderData(): Map<String, Any> {
        return mapOf(
            "providerId" to name,
            name to mapOf(
                "bidprice" to bidPrice
            )
        )
    }
}
