// Stand-in for Google Mobile Ads 19.4 (com.google.android.gms.ads.AdView): a banner view that loads at once
// on the main thread; nothing is fetched.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    private String adUnitId;
    private AdListener adListener = new AdListener() {};
    private AdSize adSize;
    private boolean destroyed;

    public AdView(Context context) { super(context); }

    public String getAdUnitId() { return adUnitId; }
    public void setAdUnitId(String adUnitId) { this.adUnitId = adUnitId; }
    public AdListener getAdListener() { return adListener; }
    public void setAdListener(AdListener adListener) { this.adListener = adListener; }
    public void setAdSize(AdSize adSize) { this.adSize = adSize; }

    /** The ad size and unit id must be set first, as the SDK requires. */
    public void loadAd(AdRequest request) {
        if (adSize == null || adUnitId == null) {
            throw new IllegalStateException("The ad size and ad unit ID must be set before loadAd is called.");
        }
        new Handler(Looper.getMainLooper()).post(() -> {
            if (destroyed) return;
            if (adUnitId.isEmpty()) adListener.onAdFailedToLoad(new LoadAdError(1, "Invalid ad unit id"));
            else adListener.onAdLoaded();
        });
    }

    public void destroy() { destroyed = true; }
}
