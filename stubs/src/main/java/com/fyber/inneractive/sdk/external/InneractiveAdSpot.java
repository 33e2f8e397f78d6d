// Stand-in for Fyber Marketplace 7.8 (com.fyber.inneractive.sdk.external.InneractiveAdSpot).
package com.fyber.inneractive.sdk.external;

public interface InneractiveAdSpot {
    void addUnitController(InneractiveUnitController controller);
    void setRequestListener(RequestListener listener);
    InneractiveUnitController getSelectedUnitController();
    void requestAd(InneractiveAdRequest request);
    boolean isReady();
    void destroy();

    interface RequestListener {
        void onInneractiveSuccessfulAdRequest(InneractiveAdSpot spot);
        void onInneractiveFailedAdRequest(InneractiveAdSpot spot, InneractiveErrorCode errorCode);
    }
}
