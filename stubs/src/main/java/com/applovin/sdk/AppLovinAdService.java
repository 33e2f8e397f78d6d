// Stand-in for the AppLovin SDK 10.3 (com.applovin.sdk.AppLovinAdService): each load delivers a regular ad on the main thread.
package com.applovin.sdk;

import android.os.Handler;
import android.os.Looper;

public class AppLovinAdService {
    public void loadNextAdForZoneId(String zoneId, AppLovinAdLoadListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (zoneId == null || zoneId.isEmpty()) listener.failedToReceiveAd(-300);
            else listener.adReceived(() -> AppLovinAdType.REGULAR);
        });
    }
}
