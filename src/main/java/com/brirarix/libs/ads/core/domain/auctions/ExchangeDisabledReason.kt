/*
 * Maps each reason for skipping the exchange to the string sent in analytics.
 */
package com.brirarix.libs.ads.core.domain.auctions

/**
 * Reasons, sent with the exchange-disabled event, for not asking the exchange.
 */
enum class ExchangeDisabledReason(val reason: String) {
    ALREADY_CACHED("AlreadyCached")
}
