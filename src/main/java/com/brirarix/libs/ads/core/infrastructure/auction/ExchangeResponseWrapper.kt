/*
 * Holds an exchange call's outcome as one of three cases, so a when over them can be exhaustive.
 */
package com.brirarix.libs.ads.core.infrastructure.auction

internal sealed class ExchangeResponseWrapper {
  data class Success(val success: ExchangeAuctionResponse) : ExchangeResponseWrapper()
  data class HTTPError(val code: Int, val error: ExchangeResponseError) : ExchangeResponseWrapper()
  data class NetworkError(val error: Throwable) : ExchangeResponseWrapper()
}
