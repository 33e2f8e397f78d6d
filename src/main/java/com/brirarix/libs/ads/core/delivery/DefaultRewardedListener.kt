/*
 * Fallback rewarded listener that logs every callback by name at debug level and takes no other
 * action. Whether a reward was given shows only in which callback name is logged.
 */
package com.brirarix.libs.ads.core.delivery

import com.brirarix.ads.RewardedEventListener
import com.brirarix.libs.ads.core.infrastructure.log.LogType
import com.brirarix.libs.ads.core.infrastructure.log.Logger
import com.brirarix.libs.ads.core.infrastructure.log.LoggingPackage

class DefaultRewardedListener(
    providedLogger: Logger? = null
) : RewardedEventListener {

    /**
     * A logger passed in replaces the default one built for this class.
     */
    private val log = providedLogger ?: Logger(DefaultRewardedListener::class, LoggingPackage.CONTROLLER)

    //
    // RewardedEventListener Interface
    //

    override fun onRewardedClick(tag: String?) {
        log.debug("onRewardedClick", mapOf("type" to LogType.DISPLAY))
    }

    override fun onRewardedViewStart(tag: String?) {
        log.debug("onRewardedViewStart", mapOf("type" to LogType.DISPLAY))
    }

    override fun onRewardedFinishWithNoReward(tag: String?) {
        log.debug("onRewardedFinishWithNoReward", mapOf("type" to LogType.DISPLAY))
    }

    override fun onRewardedFinishWithReward(tag: String?) {
        log.debug("onRewardedFinishWithReward", mapOf("type" to LogType.DISPLAY))
    }

    override fun onRewardedFail(tag: String?) {
        log.debug("onRewardedFail", mapOf("type" to LogType.DISPLAY))
    }

    override fun onRewardedReady() {
        log.debug("onRewardedReady", mapOf("type" to LogType.DISPLAY))
    }

    override fun onRewardedFailedToLoad() {
        // A load failure is logged under INITIALIZE_ERROR, not DISPLAY like the other callbacks in
        // this listener.
        log.debug("onRewardedFailedToLoad", mapOf("type" to LogType.INITIALIZE_ERROR))
    }

}
