/*
 * Fallback banner listener that logs banner failure and completion at debug level under the
 * DISPLAY type and does nothing else.
 */
package com.brirarix.libs.ads.core.delivery

import com.brirarix.ads.BannerEventListener
import com.brirarix.libs.ads.core.infrastructure.log.LogType
import com.brirarix.libs.ads.core.infrastructure.log.Logger
import com.brirarix.libs.ads.core.infrastructure.log.LoggingPackage

class DefaultBannerListener(
    providedLogger: Logger? = null
) : BannerEventListener {

    /**
     * An injected logger is used when one is given; otherwise one is created for this class in the
     * CONTROLLER package.
     */
    private val log = providedLogger ?: Logger(DefaultBannerListener::class, LoggingPackage.CONTROLLER)

    override fun onBannerFail(tag: String?) {
        log.debug("onBannerFail", mapOf("type" to LogType.DISPLAY))
    }

    override fun onBannerCompleted(tag: String?) {
        log.debug("onBannerCompleted", mapOf("type" to LogType.DISPLAY))
    }
}
