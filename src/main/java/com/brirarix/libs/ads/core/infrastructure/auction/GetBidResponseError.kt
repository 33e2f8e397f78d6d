/*
 * Bid lookup outcome that wraps a Throwable as its error.
 */
package com.brirarix.libs.ads.core.infrastructure.auction

class GetBidResponseError(val error: Throwable) : GetBidResponse
