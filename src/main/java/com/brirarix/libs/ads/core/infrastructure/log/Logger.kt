/*
 * Provides the SMLogger implementation that callers use, tagging each message with the logging
 * class and a LoggingPackage and forwarding it to a per-instance InternalLogger. Every level
 * method hands its InternalLogger call to RxUtils.executeOnIO instead of calling it directly. The
 * companion start passes the analytics, session, config and level-resolver dependencies to
 * InternalLogger.start, which is called on the class rather than on any one instance.
 */
package com.brirarix.libs.ads.core.infrastructure.log

import com.brirarix.libs.ads.core.domain.analytics.AnalyticsRepository
import com.brirarix.libs.ads.core.domain.configuration.AdsConfig
import com.brirarix.libs.ads.core.domain.session.SessionService
import com.brirarix.libs.ads.core.utils.RxUtils
import kotlin.reflect.KClass

class Logger(
    objectThatIsLogging: KClass<*>,
    loggingPackage: LoggingPackage,
    allowRemoteLogging: Boolean = true
) : SMLogger {
    /**
     * Built once per Logger with a fresh AdsLog; objectThatIsLogging.toString() gives the KClass
     * text, for example "class com.x.Foo", not just the simple name.
     */
    private val internalLogger = InternalLogger(
        objectThatIsLogging.toString(),
        loggingPackage,
        allowRemoteLogging,
        AdsLog()
    )

    override fun trace(message: String, payload: Map<String, Any?>) {
        RxUtils.executeOnIO {
            internalLogger.trace(message, payload)
        }
    }

    override fun debug(message: String, payload: Map<String, Any?>) {
        RxUtils.executeOnIO {
            internalLogger.debug(message, payload)
        }
    }

    override fun info(message: String, payload: Map<String, Any?>) {
        RxUtils.executeOnIO {
            internalLogger.info(message, payload)
        }
    }

    override fun warning(message: String, payload: Map<String, Any?>) {
        RxUtils.executeOnIO {
            internalLogger.warning(message, payload)
        }
    }

    override fun error(message: String, payload: Map<String, Any?>, error: Throwable) {
        RxUtils.executeOnIO {
            internalLogger.error(message, payload, error)
        }
    }

    override fun critical(message: String, payload: Map<String, Any?>, error: Throwable) {
        RxUtils.executeOnIO {
            internalLogger.critical(message, payload, error)
        }
    }

    companion object {
        /**
         * Only forwards its arguments to InternalLogger.start; no instance method of Logger calls
         * it.
         */
        fun start(
            analyticsRepository: AnalyticsRepository,
            sessionService: SessionService,
            adsConfig: AdsConfig,
            loggingLevelResolver: LoggingLevelResolver
        ) {
            InternalLogger.start(
                analyticsRepository,
                sessionService,
                adsConfig,
                loggingLevelResolver
            )
        }
    }
}
