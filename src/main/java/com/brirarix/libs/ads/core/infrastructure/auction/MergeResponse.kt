/*
 * Pairs a winning bid with the waterfall position it merges into.
 */
package com.brirarix.libs.ads.core.infrastructure.auction

class MergeResponse(
    val mergePosition: Int,
    val bidResponse: MergeResponseBid
)
