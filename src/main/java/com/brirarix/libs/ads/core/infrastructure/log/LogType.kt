/*
 * Payload values are turned into strings for remote logging, so the constant name is what gets
 * sent, and renaming a constant changes that value.
 */
package com.brirarix.libs.ads.core.infrastructure.log

/**
 * What a log line is about; callers put it in the payload under "type".
 */
enum class LogType {
    AD_NET,
    ANALYTICS_ERROR,
    AUCTION,
    AUCTION_ERROR,
    CACHE,
    CADS,
    CADS_ERROR,
    CONTROLLER,
    DEVICE_ERROR,
    DEVICE_INFO_SERVICE,
    DISPLAY,
    DISPLAY_ERROR,
    EXCHANGE,
    EXCHANGE_ERROR,
    INITIALIZATION,
    INITIALIZE_ERROR,
    POLICY,
    SETUP,
    UNHANDLED_ERROR,
    UNKNOWN
}
