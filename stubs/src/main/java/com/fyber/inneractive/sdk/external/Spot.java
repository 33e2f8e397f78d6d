// Stand-in for Fyber Marketplace 7.8 (com.fyber.inneractive.sdk.external.InneractiveAdSpot's implementation): a request fills the spot
// on the main thread once the SDK is initialized; nothing is fetched.
package com.fyber.inneractive.sdk.external;

import android.os.Handler;
import android.os.Looper;

class Spot implements InneractiveAdSpot {
    private InneractiveUnitController controller;
    private RequestListener listener;
    private boolean ready;
    private boolean destroyed;

    public void addUnitController(InneractiveUnitController controller) {
        this.controller = controller;
        if (controller instanceof InneractiveAdViewUnitController) ((InneractiveAdViewUnitController) controller).spot = this;
        if (controller instanceof InneractiveFullscreenUnitController) ((InneractiveFullscreenUnitController) controller).spot = this;
    }

    public void setRequestListener(RequestListener listener) { this.listener = listener; }
    public InneractiveUnitController getSelectedUnitController() { return ready ? controller : null; }
    public boolean isReady() { return ready && !destroyed; }
    public void destroy() { destroyed = true; }

    /** A shown ad is used up. */
    void consume() { ready = false; }

    public void requestAd(InneractiveAdRequest request) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (destroyed || listener == null) return;
            // NO_FILL and CONNECTION_ERROR are never reported here, though the Fyber SDK reports
            // them when a request gets no ad.
            if (!InneractiveAdManager.wasInitialized()) {
                listener.onInneractiveFailedAdRequest(this, InneractiveErrorCode.SDK_NOT_INITIALIZED);
            } else if (request.getSpotId() == null || request.getSpotId().isEmpty() || controller == null) {
                listener.onInneractiveFailedAdRequest(this, InneractiveErrorCode.ERROR_CONFIGURATION_MISMATCH);
            } else {
                ready = true;
                listener.onInneractiveSuccessfulAdRequest(this);
            }
        });
    }
}
