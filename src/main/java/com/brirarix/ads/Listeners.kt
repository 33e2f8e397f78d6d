package com.brirarix.ads

/**
 * Placeholder string that stands for an absent tag.
 */
const val NO_TAG = "no_tag"

/**
 * Host callbacks for banners. The tag is the location the banner was shown with.
 */
interface BannerEventListener {
    fun onBannerFail(tag: String?)
    fun onBannerCompleted(tag: String?)
}

/**
 * Host callbacks for interstitials. onInterstitialView is called when the ad is closed.
 */
interface InterstitialEventListener {
    fun onInterstitialClick(tag: String?)
    fun onInterstitialFail(tag: String?)
    fun onInterstitialView(tag: String?)
    fun onInterstitialViewStart(tag: String?)
    fun onInterstitialReady()
}

/**
 * Host callbacks for rewarded videos; the finish callbacks tell whether the user earned the reward.
 */
interface RewardedEventListener {
    fun onRewardedClick(tag: String?)
    fun onRewardedViewStart(tag: String?)
    fun onRewardedFinishWithNoReward(tag: String?)
    fun onRewardedFinishWithReward(tag: String?)
    fun onRewardedFail(tag: String?)
    fun onRewardedReady()
    fun onRewardedFailedToLoad()
}
