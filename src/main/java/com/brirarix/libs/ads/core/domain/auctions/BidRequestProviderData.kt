/*
 * Lets each provider supply its own bid request fields as a key-value map.
 */
package com.brirarix.libs.ads.core.domain.auctions

interface BidRequestProviderData {
    fun toProviderData(): Map<String, Any>
}
