/*
 * Each instance holds its own tag, package and remote flag, while the analytics, session, config
 * and verbosity sources are static and are set for all instances by start. Every level method goes
 * through log, which formats one line, writes it to the output when allowed and then passes the
 * raw message and payload to sendRemote. sendRemote does nothing until start has supplied the
 * configuration and the analytics.
 */
package com.brirarix.libs.ads.core.infrastructure.log

import com.brirarix.libs.ads.core.domain.analytics.AnalyticsRepository
import com.brirarix.libs.ads.core.domain.configuration.AdsConfig
import com.brirarix.libs.ads.core.domain.configuration.LogLevel
import com.brirarix.libs.ads.core.domain.session.SessionService

/**
 * Writes a log line to the output and, once started, sends it as an analytics event when the
 * configuration's logging is active at that level. Before start only warnings, errors and
 * critical lines reach the output; with the verbose manifest setting every level does.
 */
class InternalLogger(
    private val tag: String,
    private val loggingPackage: LoggingPackage,
    private val allowRemoteLogging: Boolean,
    private val output: Output
) {
    fun trace(message: String, payload: Map<String, Any?>) = log(LogLevel.TRACE, message, payload, null)

    fun debug(message: String, payload: Map<String, Any?>) = log(LogLevel.DEBUG, message, payload, null)

    fun info(message: String, payload: Map<String, Any?>) = log(LogLevel.INFO, message, payload, null)

    fun warning(message: String, payload: Map<String, Any?>) = log(LogLevel.WARNING, message, payload, null)

    fun error(message: String, payload: Map<String, Any?>, error: Throwable) =
        log(LogLevel.ERROR, message, payload, error)

    fun critical(message: String, payload: Map<String, Any?>, error: Throwable) =
        log(LogLevel.CRITICAL, message, payload, error)

    private fun log(level: LogLevel, message: String, payload: Map<String, Any?>, error: Throwable?) {
        // For example, tag Auction, message bid, payload {type=AUCTION} and no error give the
        // emoji followed by "[Auction] bid {type=AUCTION}". An error appends a space and its
        // toString.
        val line = "${loggingPackage.emoji} [$tag] $message $payload" + (error?.let { " $it" } ?: "")
        // Uses LogLevel's natural order. Before start the resolver is null, so only the level test
        // applies.
        if (loggingLevelResolver?.isVerboseLogging == true || level >= LogLevel.WARNING) {
            when (level) {
                LogLevel.ERROR, LogLevel.CRITICAL -> output.e(LOG_TAG, line)
                LogLevel.WARNING -> output.w(LOG_TAG, line)
                LogLevel.INFO -> output.i(LOG_TAG, line)
                else -> output.d(LOG_TAG, line)
            }
        }
        // Runs even when the line was not written to the output; when allowRemoteLogging is false,
        // nothing is ever sent.
        if (allowRemoteLogging) sendRemote(level, message, payload, error)
    }

    private fun sendRemote(level: LogLevel, message: String, payload: Map<String, Any?>, error: Throwable?) {
        val config = adsConfig?.loggingConfiguration ?: return
        val analytics = analyticsRepository ?: return
        // With the configuration at WARNING, warning, error and critical lines pass and lower ones
        // are dropped. An inactive status or level NONE sends nothing.
        if (!config.status.isActive() || config.logLevel == LogLevel.NONE || level < config.logLevel) return
        val params = mutableMapOf<String, Any>(
            "level" to level.name.lowercase(),
            "package" to loggingPackage.name,
            "tag" to tag,
            "message" to message,
            "session_id" to (sessionService?.get()?.sessionId ?: "")
        )
        // putIfAbsent stops the payload from overwriting the five base keys. A null payload value
        // is sent as the string "null".
        payload.forEach { (key, value) -> params.putIfAbsent(key, value.toString()) }
        // Set after the payload, so it replaces any payload entry named error.
        error?.let { params["error"] = it.toString() }
        analytics.analytics().forEach {
            try {
                it.sendEvent(REMOTE_EVENT, params)
            } catch (e: Exception) {
                output.e(LOG_TAG, "remote logging failed: $e")
            }
        }
    }

    companion object {
        private const val LOG_TAG = "BriraRixAds"
        private const val REMOTE_EVENT = "ads:log"

        /**
         * Volatile, so a start made on one thread is seen by loggers on other threads.
         */
        @Volatile
        private var analyticsRepository: AnalyticsRepository? = null

        @Volatile
        private var sessionService: SessionService? = null

        @Volatile
        private var adsConfig: AdsConfig? = null

        @Volatile
        private var loggingLevelResolver: LoggingLevelResolver? = null

        fun start(
            analyticsRepository: AnalyticsRepository,
            sessionService: SessionService,
            adsConfig: AdsConfig,
            loggingLevelResolver: LoggingLevelResolver
        ) {
            this.analyticsRepository = analyticsRepository
            this.sessionService = sessionService
            this.adsConfig = adsConfig
            this.loggingLevelResolver = loggingLevelResolver
        }
    }
}
