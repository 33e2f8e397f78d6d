// Stand-in for the AppLovin SDK 10.3 (com.applovin.adview.AppLovinAdView): a banner view that shows the ad it renders, reporting the display on
// the main thread; nothing is drawn.
package com.applovin.adview;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.RelativeLayout;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdSize;
import com.applovin.sdk.AppLovinSdk;

public class AppLovinAdView extends RelativeLayout {
    private AppLovinAdClickListener clickListener;
    private AppLovinAdLoadListener loadListener;
    private AppLovinAdDisplayListener displayListener;
    private final AppLovinAdSize adSize;
    private boolean destroyed;

    /**
     * The sdk argument is ignored here, whereas the SDK's view loads and tracks ads through the
     * instance it is given.
     */
    public AppLovinAdView(AppLovinSdk sdk, AppLovinAdSize adSize, Context context) {
        super(context);
        this.adSize = adSize;
    }

    public AppLovinAdSize getSize() { return adSize; }

    /**
     * The click and load listeners are stored but never called here, unlike the SDK, which reports
     * taps and loads to them.
     */
    public void setAdClickListener(AppLovinAdClickListener listener) { clickListener = listener; }
    public void setAdLoadListener(AppLovinAdLoadListener listener) { loadListener = listener; }
    public void setAdDisplayListener(AppLovinAdDisplayListener listener) { displayListener = listener; }

    public void renderAd(AppLovinAd ad) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!destroyed && ad != null && displayListener != null) displayListener.adDisplayed(ad);
        });
    }

    public void destroy() { destroyed = true; }
}
