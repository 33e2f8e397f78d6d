/*
 * Names the exchange calls; each constant's name is the value sent.
 */
package com.brirarix.libs.ads.core.domain.events

/**
 * The exchange call an exchange event refers to; sent as "endpoint".
 */
enum class ExchangeEndpoints {
    merge
}
