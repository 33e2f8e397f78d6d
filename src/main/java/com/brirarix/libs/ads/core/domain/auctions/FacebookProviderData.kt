/*
 * Builds this provider's bid-request payload: "providerId" with the name, and the token nested
 * under that same name.
 */
package com.brirarix.libs.ads.core.domain.auctions

class FacebookProviderData(
    val name: String = "facebook",
    val token: String
) : BidRequestProviderData {

    override fun toProviderData(): Map<String, Any> {
        return mapOf(
            "providerId" to name,
            name to mapOf(
                "token" to token
            )
        )
    }
}
