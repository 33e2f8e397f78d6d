// Stand-in for InMobi 9.2 (com.inmobi.ads.InMobiBanner): a load reports success on the main thread once the
// SDK is initialized; nothing is fetched or drawn.
package com.inmobi.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.RelativeLayout;
import com.inmobi.ads.listeners.BannerAdEventListener;
import com.inmobi.sdk.InMobiSdk;

public class InMobiBanner extends RelativeLayout {
    private BannerAdEventListener listener;
    private boolean destroyed;

    /**
     * Drops the placement id, which InMobi uses to request ads.
     */
    public InMobiBanner(Context context, long placementId) { super(context); }

    public void setListener(BannerAdEventListener listener) { this.listener = listener; }
    /**
     * Does nothing; InMobi refreshes the banner on this interval.
     */
    public void setRefreshInterval(int seconds) {}

    public void load() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (destroyed || listener == null) return;
            if (!InMobiSdk.isSDKInitialized()) {
                listener.onAdLoadFailed(this, new InMobiAdRequestStatus(InMobiAdRequestStatus.StatusCode.REQUEST_INVALID, "InMobi SDK is not initialized"));
            } else {
                listener.onAdLoadSucceeded(this);
                listener.onAdDisplayed(this);
            }
        });
    }

    public void destroy() { destroyed = true; }
}
