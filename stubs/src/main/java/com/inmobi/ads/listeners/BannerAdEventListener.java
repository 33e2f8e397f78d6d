// Stand-in for InMobi 9.2 (com.inmobi.ads.listeners.BannerAdEventListener).
package com.inmobi.ads.listeners;

import com.inmobi.ads.InMobiAdRequestStatus;
import com.inmobi.ads.InMobiBanner;

public abstract class BannerAdEventListener {
    public void onAdLoadSucceeded(InMobiBanner banner) {}
    public void onAdLoadFailed(InMobiBanner banner, InMobiAdRequestStatus status) {}
    public void onAdDisplayed(InMobiBanner banner) {}
    public void onAdFetchFailed(InMobiBanner banner, InMobiAdRequestStatus status) {}
    public void onUserLeftApplication(InMobiBanner banner) {}
}
