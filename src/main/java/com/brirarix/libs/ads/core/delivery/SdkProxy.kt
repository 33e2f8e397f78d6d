/*
 * Presents one stable BriraRixAdsSdk object and hands most calls to a replaceable current
 * implementation. Until setCurrentSdk provides one, most calls do nothing, the readiness checks
 * return false and the consent getters return UNKNOWN. initialize instead goes to adsBuilder in
 * that case. Listener registration always goes to the shared listeners repository, so listeners
 * added before an implementation exists are still kept.
 */
package com.brirarix.libs.ads.core.delivery

import com.brirarix.ads.Banner
import com.brirarix.ads.BannerEventListener
import com.brirarix.ads.InterstitialEventListener
import com.brirarix.ads.RewardedEventListener
import com.brirarix.libs.ads.core.domain.Analytics
import com.brirarix.libs.ads.core.domain.listeners.AdListenersRepository
import com.brirarix.libs.ads.core.domain.policies.AdPolicy
import com.brirarix.libs.ads.core.domain.regulations.CoppaStatus
import com.brirarix.libs.ads.core.domain.regulations.GDPRConsent
import com.brirarix.libs.ads.core.domain.session.UserTypeProvider
import com.brirarix.libs.ads.core.utils.RxUtils.addToSubscriptions
import com.brirarix.libs.ads.core.utils.RxUtils.executeOnUiThread
import com.brirarix.libs.ads.core.utils.RxUtils.runOnIOReturnsOnIO

class SdkProxy(
    private val adsBuilder: AdsBuilder,
    private val externalListenersRepository: AdListenersRepository) : BriraRixAdsSdk {

    /**
     * Read on every call, so after setCurrentSdk the next call goes to the new implementation.
     */
    private var currentSdk: BriraRixAdsSdk? = null

    fun setCurrentSdk(currentSdk: BriraRixAdsSdk) {
        this.currentSdk = currentSdk
    }

    fun getCurrentSdk(): BriraRixAdsSdk? = currentSdk

    /**
     * initialize returns Unit, so the elvis branch runs only when currentSdk is null; in that case
     * adsBuilder.loadProxyAndInitialize is subscribed through runOnIOReturnsOnIO, and once it
     * signals, onInitialized is handed to executeOnUiThread.
     */
    override fun initialize(onInitialized: Runnable?) {
        currentSdk?.initialize(onInitialized)
                ?: adsBuilder.loadProxyAndInitialize()
                    .runOnIOReturnsOnIO()
                    .subscribe {
                        executeOnUiThread {
                            onInitialized?.run()
                        }
                    }
                    .addToSubscriptions()
    }

    override fun showInterstitial(tag: String) {
        currentSdk?.showInterstitial(tag)
    }

    override fun showRewarded(tag: String) {
        currentSdk?.showRewarded(tag)
    }

    override fun showBanner(tag: String, bannerContainer: Banner) {
        currentSdk?.showBanner(tag, bannerContainer)
    }

    override fun stopBanner(bannerContainer: Banner) {
        currentSdk?.stopBanner(bannerContainer)
    }

    override fun stop() {
        currentSdk?.stop()
    }

    /**
     * While no implementation is set, the answer is false, so callers see the ad as not ready.
     */
    override fun isRewardedReadyToShow(location: String): Boolean = currentSdk
        ?.isRewardedReadyToShow(location) ?: false

    override fun isInterstitialReadyToShow(location: String): Boolean = currentSdk
        ?.isInterstitialReadyToShow(location) ?: false

    /**
     * UNKNOWN is returned while no implementation is set, and the same holds for the COPPA status
     * below.
     */
    override fun getGdprConsent(): GDPRConsent {
        return currentSdk?.getGdprConsent() ?: GDPRConsent.UNKNOWN
    }

    override fun setGdprConsent(value: GDPRConsent) {
        currentSdk?.setGdprConsent(value)
    }

    override fun getCoppaStatus(): CoppaStatus {
        return currentSdk?.getCoppaStatus() ?: CoppaStatus.UNKNOWN
    }

    override fun setCoppaStatus(value: CoppaStatus) {
        currentSdk?.setCoppaStatus(value)
    }

    override fun setUserCantGiveGDPRConsent(status: Boolean) {
        currentSdk?.setUserCantGiveGDPRConsent(status)
    }

    /**
     * The listener methods do not depend on currentSdk, so a listener registers even before
     * initialization.
     */
    override fun addBannerListener(listener: BannerEventListener) {
        externalListenersRepository.registerBannerAdListener(listener)
    }

    override fun addInterstitialListener(listener: InterstitialEventListener) {
        externalListenersRepository.registerInterstitialAdListener(listener)
    }

    override fun addRewardedListener(listener: RewardedEventListener) {
        externalListenersRepository.registerRewardedAdListener(listener)
    }

    /**
     * Unlike listeners, policies, analytics, user type, segmentation tags and custom user id
     * passed here while currentSdk is null are not stored anywhere.
     */
    override fun addAdPolicy(policy: AdPolicy) {
        currentSdk?.addAdPolicy(policy)
    }

    override fun addAnalytics(analytics: Analytics) {
        currentSdk?.addAnalytics(analytics)
    }

    override fun updateUserTypeProvider(userTypeProvider: UserTypeProvider) {
        currentSdk?.updateUserTypeProvider(userTypeProvider)
    }

    override fun updateCustomSegmentationTags(tags: Set<String>) {
        currentSdk?.updateCustomSegmentationTags(tags)
    }

    override fun updateCustomUserId(customUserId: String?) {
        currentSdk?.updateCustomUserId(customUserId)
    }
}
