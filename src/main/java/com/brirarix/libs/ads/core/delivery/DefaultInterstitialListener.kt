/*
 * Fallback interstitial listener that logs each callback by name at debug level under the DISPLAY
 * type. The tag is left out of the log, and no other action is taken.
 */
package com.brirarix.libs.ads.core.delivery

import com.brirarix.ads.InterstitialEventListener
import com.brirarix.libs.ads.core.infrastructure.log.LogType
import com.brirarix.libs.ads.core.infrastructure.log.Logger
import com.brirarix.libs.ads.core.infrastructure.log.LoggingPackage

class DefaultInterstitialListener(
    providedLogger: Logger? = null
) : InterstitialEventListener {

    /**
     * A logger passed in replaces the default one built for this class.
     */
    private val log = providedLogger ?: Logger(DefaultInterstitialListener::class, LoggingPackage.CONTROLLER)

    //
    // InterstitialEventListener Interface
    //

    override fun onInterstitialClick(tag: String?) {
        log.debug("onInterstitialClick", mapOf("type" to LogType.DISPLAY))
    }

    override fun onInterstitialFail(tag: String?) {
        log.debug("onInterstitialFail", mapOf("type" to LogType.DISPLAY))
    }

    override fun onInterstitialView(tag: String?) {
        log.debug("onInterstitialView", mapOf("type" to LogType.DISPLAY))
    }

    override fun onInterstitialViewStart(tag: String?) {
        log.debug("onInterstitialViewStart", mapOf("type" to LogType.DISPLAY))
    }

    /**
     * Unlike the other callbacks, the ready callback carries no tag, but it is logged the same
     * way.
     */
    override fun onInterstitialReady() {
        log.debug("onInterstitialReady", mapOf("type" to LogType.DISPLAY))
    }

}
