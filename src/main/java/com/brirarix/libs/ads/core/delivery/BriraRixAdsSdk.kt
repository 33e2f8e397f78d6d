/*
 * Declares the public contract of the ads SDK: starting and stopping it, showing interstitial,
 * rewarded and banner ads by tag, checking whether an ad is ready, GDPR and COPPA regulation
 * state, and registering listeners, policies, analytics and user segmentation data.
 */
package com.brirarix.libs.ads.core.delivery

import com.brirarix.ads.Banner
import com.brirarix.ads.BannerEventListener
import com.brirarix.ads.InterstitialEventListener
import com.brirarix.ads.RewardedEventListener
import com.brirarix.libs.ads.core.domain.Analytics
import com.brirarix.libs.ads.core.domain.policies.AdPolicy
import com.brirarix.libs.ads.core.domain.regulations.CoppaStatus
import com.brirarix.libs.ads.core.domain.regulations.GDPRConsent
import com.brirarix.libs.ads.core.domain.session.UserTypeProvider

interface BriraRixAdsSdk {
    /**
     * onInitialized is nullable, so a caller may initialize without a completion callback.
     */
    fun initialize(onInitialized: Runnable?)
    fun showInterstitial(tag: String)
    fun showRewarded(tag: String)
    fun showBanner(tag: String, bannerContainer: Banner)
    fun stopBanner(bannerContainer: Banner)
    fun stop()
    /**
     * The readiness checks take a location string, while the show calls take a tag.
     */
    fun isRewardedReadyToShow(location: String): Boolean
    fun isInterstitialReadyToShow(location: String): Boolean

    fun getGdprConsent(): GDPRConsent
    fun setGdprConsent(value: GDPRConsent)

    fun setUserCantGiveGDPRConsent(status: Boolean)

    fun getCoppaStatus(): CoppaStatus
    fun setCoppaStatus(value: CoppaStatus)

    fun addBannerListener(listener: BannerEventListener)
    fun addInterstitialListener(listener: InterstitialEventListener)
    fun addRewardedListener(listener: RewardedEventListener)
    fun addAdPolicy(policy: AdPolicy)
    fun addAnalytics(analytics: Analytics)
    fun updateUserTypeProvider(userTypeProvider: UserTypeProvider)
    fun updateCustomSegmentationTags(tags: Set<String>)
    fun updateCustomUserId(customUserId: String?)
}
