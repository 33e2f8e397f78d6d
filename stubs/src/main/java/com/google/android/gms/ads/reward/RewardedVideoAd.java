// Stand-in for Google Mobile Ads 19.4 (com.google.android.gms.ads.reward.RewardedVideoAd): load reports loaded;
// show plays a whole video (opened, started, completed, rewarded, closed), each on the main thread.
package com.google.android.gms.ads.reward;

import android.os.Handler;
import android.os.Looper;
import com.google.android.gms.ads.AdRequest;

/**
 * Declares only these five members; the library's interface also has pause, resume and destroy.
 */
public interface RewardedVideoAd {
    RewardedVideoAdListener getRewardedVideoAdListener();
    void setRewardedVideoAdListener(RewardedVideoAdListener listener);
    void loadAd(String adUnitId, AdRequest request);
    boolean isLoaded();
    void show();

    /** The one instance MobileAds hands out. */
    final class Instance implements RewardedVideoAd {
        private final Handler main = new Handler(Looper.getMainLooper());
        private RewardedVideoAdListener listener;
        private boolean loaded;

        public RewardedVideoAdListener getRewardedVideoAdListener() { return listener; }
        public void setRewardedVideoAdListener(RewardedVideoAdListener listener) { this.listener = listener; }
        public boolean isLoaded() { return loaded; }

        public void loadAd(String adUnitId, AdRequest request) {
            main.post(() -> {
                if (adUnitId == null || adUnitId.isEmpty()) {
                    listener.onRewardedVideoAdFailedToLoad(1);
                } else {
                    loaded = true;
                    listener.onRewardedVideoAdLoaded();
                }
            });
        }

        public void show() {
            if (!loaded) return;
            loaded = false;
            main.post(() -> {
                listener.onRewardedVideoAdOpened();
                listener.onRewardedVideoStarted();
                listener.onRewardedVideoCompleted();
                listener.onRewarded(new RewardItem() {});
                listener.onRewardedVideoAdClosed();
            });
        }
    }
}
