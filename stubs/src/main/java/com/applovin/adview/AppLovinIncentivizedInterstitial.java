// Stand-in for the AppLovin SDK 10.3 (com.applovin.adview.AppLovinIncentivizedInterstitial): preload delivers an incentivized ad; show plays
// it whole (displayed, playback began, ended fully watched, hidden), each on the main thread.
package com.applovin.adview;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdRewardListener;
import com.applovin.sdk.AppLovinAdType;
import com.applovin.sdk.AppLovinAdVideoPlaybackListener;
import com.applovin.sdk.AppLovinSdk;

public class AppLovinIncentivizedInterstitial {
    private final Handler main = new Handler(Looper.getMainLooper());
    private final String zoneId;
    private AppLovinAd ad;

    private AppLovinIncentivizedInterstitial(String zoneId) { this.zoneId = zoneId; }

    public static AppLovinIncentivizedInterstitial create(String zoneId, AppLovinSdk sdk) {
        return new AppLovinIncentivizedInterstitial(zoneId);
    }

    public void preload(AppLovinAdLoadListener listener) {
        main.post(() -> {
            if (zoneId == null || zoneId.isEmpty()) {
                if (listener != null) listener.failedToReceiveAd(-300);
                return;
            }
            ad = () -> AppLovinAdType.INCENTIVIZED;
            if (listener != null) listener.adReceived(ad);
        });
    }

    public boolean isAdReadyToDisplay() { return ad != null; }

    /**
     * The reward and click listeners are never called here, unlike the SDK, which reports reward
     * validation and taps to them.
     */
    public void show(Context context, AppLovinAdRewardListener rewardListener,
                     AppLovinAdVideoPlaybackListener playbackListener,
                     AppLovinAdDisplayListener displayListener, AppLovinAdClickListener clickListener) {
        AppLovinAd shown = ad;
        if (shown == null) return;
        ad = null;
        main.post(() -> {
            if (displayListener != null) displayListener.adDisplayed(shown);
            if (playbackListener != null) {
                playbackListener.videoPlaybackBegan(shown);
                playbackListener.videoPlaybackEnded(shown, 100.0, true);
            }
            if (displayListener != null) displayListener.adHidden(shown);
        });
    }
}
