// Stand-in for Fyber Marketplace 7.8 (com.fyber.inneractive.sdk.external.InneractiveAdManager): initialize reports success on the
// main thread for any app id; the consent given is kept.
package com.fyber.inneractive.sdk.external;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InneractiveAdManager {
    private static volatile boolean initialized;
    private static Boolean gdprConsent;

    public static void initialize(Context context, String appId, OnFyberMarketplaceInitializedListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (appId == null || appId.isEmpty()) {
                listener.onFyberMarketplaceInitialized(OnFyberMarketplaceInitializedListener.FyberInitStatus.INVALID_APP_ID);
                return;
            }
            initialized = true;
            listener.onFyberMarketplaceInitialized(OnFyberMarketplaceInitializedListener.FyberInitStatus.SUCCESSFULLY);
        });
    }

    public static boolean wasInitialized() { return initialized; }
    public static void setGdprConsent(boolean consent) { gdprConsent = consent; }
    /** The consent last given, null when none is set. */
    public static Boolean getGdprConsent() { return gdprConsent; }
    public static void clearGdprConsentData() { gdprConsent = null; }
    /**
     * Empty body here, while the Fyber SDK marks the current audience as subject to COPPA.
     */
    public static void currentAudienceAppliesToCoppa() {}
}
