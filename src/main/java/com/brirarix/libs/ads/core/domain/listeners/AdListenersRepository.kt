/*
 * Stores, for each ad format, which callback should run for each notification event type. The
 * register methods turn listener methods into Callback objects and place them in private mutable
 * maps. Each public map is the same object as its private map, so code that dispatches events sees
 * every later registration. Registering again for the same format replaces the entries for those
 * event keys, so only the latest listener gets those events.
 */
package com.brirarix.libs.ads.core.domain.listeners

import com.brirarix.ads.BannerEventListener
import com.brirarix.ads.InterstitialEventListener
import com.brirarix.ads.RewardedEventListener
import com.brirarix.libs.ads.core.domain.events.NotificationEventType

class AdListenersRepository {

    /**
     * Keyed by event type; an event with no entry gets null on lookup.
     */
    private val mutableRewardedListenerSelector = mutableMapOf<NotificationEventType, Callback>()
    private val mutableInterstitialListenerSelector = mutableMapOf<NotificationEventType, Callback>()
    private val mutableBannerListenerSelector = mutableMapOf<NotificationEventType, Callback>()

    /**
     * Read-only views that point to the mutable maps above; they are not snapshots.
     */
    val rewardedListenerSelector: Map<NotificationEventType, Callback> = mutableRewardedListenerSelector
    val interstitialListenerSelector: Map<NotificationEventType, Callback> = mutableInterstitialListenerSelector
    val bannerListenerSelector: Map<NotificationEventType, Callback> = mutableBannerListenerSelector

    fun registerRewardedAdListener(listener: RewardedEventListener) {
        // CallbackWithTag reads params[0] as the tag, so calling it with no params throws.
        mutableRewardedListenerSelector[NotificationEventType.viewClick] = CallbackWithTag(listener::onRewardedClick)
        mutableRewardedListenerSelector[NotificationEventType.videoRewarded] = CallbackWithTag(listener::onRewardedFinishWithReward)
        mutableRewardedListenerSelector[NotificationEventType.videoNotRewarded] = CallbackWithTag(listener::onRewardedFinishWithNoReward)
        mutableRewardedListenerSelector[NotificationEventType.viewStart] = CallbackWithTag(listener::onRewardedViewStart)
        mutableRewardedListenerSelector[NotificationEventType.viewFail] = CallbackWithTag(listener::onRewardedFail)
        // The ready event is wrapped in SimpleCallback, which ignores params and needs no tag.
        mutableRewardedListenerSelector[NotificationEventType.ready] = SimpleCallback(listener::onRewardedReady)
    }

    /**
     * Banners register only viewCompleted and viewFail, so a banner lookup for any other event
     * returns null.
     */
    fun registerBannerAdListener(listener: BannerEventListener) {
        mutableBannerListenerSelector[NotificationEventType.viewCompleted] = CallbackWithTag(listener::onBannerCompleted)
        mutableBannerListenerSelector[NotificationEventType.viewFail] = CallbackWithTag(listener::onBannerFail)
    }

    fun registerInterstitialAdListener(listener: InterstitialEventListener) {
        mutableInterstitialListenerSelector[NotificationEventType.viewClick] = CallbackWithTag(listener::onInterstitialClick)
        mutableInterstitialListenerSelector[NotificationEventType.viewFail] = CallbackWithTag(listener::onInterstitialFail)
        // A viewClose event is routed to onInterstitialView.
        mutableInterstitialListenerSelector[NotificationEventType.viewClose] = CallbackWithTag(listener::onInterstitialView)
        mutableInterstitialListenerSelector[NotificationEventType.viewStart] = CallbackWithTag(listener::onInterstitialViewStart)
        mutableInterstitialListenerSelector[NotificationEventType.viewFail] = CallbackWithTag(listener::onInterstitialFail)
        mutableInterstitialListenerSelector[NotificationEventType.ready] = SimpleCallback(listener::onInterstitialReady)
    }

}
