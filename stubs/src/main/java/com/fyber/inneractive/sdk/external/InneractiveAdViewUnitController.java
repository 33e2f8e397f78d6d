// Stand-in for Fyber Marketplace 7.8 (com.fyber.inneractive.sdk.external.InneractiveAdViewUnitController): binding the filled spot to a
// view reports the impression on the main thread; nothing is drawn.
package com.fyber.inneractive.sdk.external;

import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

public class InneractiveAdViewUnitController implements InneractiveUnitController {
    Spot spot;
    private InneractiveAdViewEventsListener eventsListener;

    public InneractiveAdViewEventsListener getEventsListener() { return eventsListener; }
    public void setEventsListener(InneractiveAdViewEventsListener listener) { eventsListener = listener; }

    public void bindView(ViewGroup view) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (eventsListener == null) return;
            // The view is left empty here; the Fyber SDK adds the ad's own view to it.
            if (spot == null || !spot.isReady()) eventsListener.onAdEnteredErrorState(spot, new AdDisplayError("The spot holds no ad"));
            else eventsListener.onAdImpression(spot);
        });
    }
}
