/*
 * Wraps one auction's request data with the tracking id that identifies it.
 */
package com.brirarix.libs.ads.core.domain.auctions

class BidRequest(
    val trackingId: String,
    val auction: BidRequestAuction
)
