// Stand-in for the AppLovin SDK 10.3 (com.applovin.adview.AppLovinInterstitialAd): its dialog reports the ad displayed then hidden, on the
// main thread; nothing is drawn.
package com.applovin.adview;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinSdk;

public class AppLovinInterstitialAd {
    public static AppLovinInterstitialAdDialog create(AppLovinSdk sdk, Context context) {
        return new AppLovinInterstitialAdDialog() {
            private AppLovinAdDisplayListener displayListener;

            public void setAdDisplayListener(AppLovinAdDisplayListener listener) { displayListener = listener; }
            // The listener is ignored, so taps are never reported, unlike the SDK, which calls it
            // when the ad is clicked.
            public void setAdClickListener(AppLovinAdClickListener listener) {}

            public void showAndRender(AppLovinAd ad) {
                if (ad == null) return;
                new Handler(Looper.getMainLooper()).post(() -> {
                    if (displayListener == null) return;
                    displayListener.adDisplayed(ad);
                    displayListener.adHidden(ad);
                });
            }
        };
    }
}
