/*
 * Builds bid request data that names the provider under providerId and nests the SDK type, SDK
 * version and token under that same name.
 */
package com.brirarix.libs.ads.core.domain.auctions

class VungleProviderData(
    val name: String = "vungle",
    val sdkType: String,
    val sdkVersion: String,
    val token: String
) : BidRequestProviderData {
    override fun toProviderData(): Map<String, Any> {
        return mapOf(
            "providerId" to name,
            name to mapOf(
                "sdk_type" to sdkType,
                "sdk_version" to sdkVersion,
                "token" to token
            )
        )
    }
}
