/*
 * Turns adcData into a bid-request map: providerId, plus a name-keyed entry holding adc_data.
 */
package com.brirarix.libs.ads.core.domain.auctions

class AdcolonyProviderData(
    val name: String = "adcolony",
    val adcData: String
) : BidRequestProviderData {
    override fun toProviderData() =
        mapOf(
            "providerId" to name,
            name to mapOf("adc_data" to adcData)
        )
}
