// Stand-in for Fyber Marketplace 7.8 (com.fyber.inneractive.sdk.external.InneractiveFullscreenUnitController): show plays the filled ad
// whole (impression, reward when a rewarded listener is set, dismissal) on the main thread; nothing is drawn.
package com.fyber.inneractive.sdk.external;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class InneractiveFullscreenUnitController implements InneractiveUnitController {
    Spot spot;
    private InneractiveFullscreenAdEventsListener eventsListener;
    private InneractiveFullScreenAdRewardedListener rewardedListener;

    public InneractiveFullscreenAdEventsListener getEventsListener() { return eventsListener; }
    public void setEventsListener(InneractiveFullscreenAdEventsListener listener) { eventsListener = listener; }
    public void setRewardedListener(InneractiveFullScreenAdRewardedListener listener) { rewardedListener = listener; }

    public void show(Activity activity) {
        boolean ready = spot != null && spot.isReady();
        if (ready) spot.consume();
        new Handler(Looper.getMainLooper()).post(() -> {
            if (eventsListener == null) return;
            if (!ready) {
                eventsListener.onAdEnteredErrorState(spot, new AdDisplayError("The spot holds no ad"));
                return;
            }
            eventsListener.onAdImpression(spot);
            if (rewardedListener != null) rewardedListener.onAdRewarded(spot);
            // Dismissal follows at once in the same posted task, while the Fyber SDK sends it only
            // when the user closes the ad.
            eventsListener.onAdDismissed(spot);
        });
    }
}
