// Stand-in for InMobi 9.2 (com.inmobi.sdk.InMobiSdk): init reports back on the main thread; the consent given is
// kept.
package com.inmobi.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import org.json.JSONObject;

public final class InMobiSdk {
    public static final String IM_GDPR_CONSENT_AVAILABLE = "gdpr_consent_available";

    private static volatile boolean initialized;
    private static JSONObject gdprConsent;

    private InMobiSdk() {}

    public static void init(Context context, String accountId, JSONObject consentObject, SdkInitializationListener listener) {
        if (consentObject != null) gdprConsent = consentObject;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (accountId == null || accountId.trim().isEmpty()) {
                listener.onInitializationComplete(new Error("Account id cannot be null or empty"));
                return;
            }
            initialized = true;
            listener.onInitializationComplete(null);
        });
    }

    public static boolean isSDKInitialized() { return initialized; }
    public static void updateGDPRConsent(JSONObject consentObject) { gdprConsent = consentObject; }
    /** The consent last given (stand-in reader). */
    public static JSONObject getGdprConsent() { return gdprConsent; }
    /**
     * Ignored here, unlike InMobi, which applies the flag to later requests.
     */
    public static void setIsAgeRestricted(boolean restricted) {}
}
