/*
 * Pairs a status for logging with the log level to apply.
 */
package com.brirarix.libs.ads.core.domain.configuration

data class LoggingConfiguration(
    val status: AdsStatus,
    val logLevel: LogLevel
)
