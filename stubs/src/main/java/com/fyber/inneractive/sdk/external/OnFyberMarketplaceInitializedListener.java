// Stand-in for Fyber Marketplace 7.8 (com.fyber.inneractive.sdk.external.OnFyberMarketplaceInitializedListener).
package com.fyber.inneractive.sdk.external;

public interface OnFyberMarketplaceInitializedListener {
    void onFyberMarketplaceInitialized(FyberInitStatus status);

    enum FyberInitStatus { SUCCESSFULLY, FAILED_NO_KITS_DETECTED, FAILED, INVALID_APP_ID }
}
