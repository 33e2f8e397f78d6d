// Stand-in for Google Mobile Ads 19.4 (com.google.android.gms.ads.AdListener): the callbacks an ad reports.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {}
    @Deprecated
    public void onAdFailedToLoad(int errorCode) {}
    /** Also reaches the older int overload, as the SDK does. */
    public void onAdFailedToLoad(LoadAdError error) { onAdFailedToLoad(error.getCode()); }
    public void onAdOpened() {}
    public void onAdClicked() {}
    public void onAdClosed() {}
}
