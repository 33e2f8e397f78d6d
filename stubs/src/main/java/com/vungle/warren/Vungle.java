// Stand-in for the Vungle SDK 6.10 (com.vungle.warren.Vungle). Nothing is fetched: init succeeds for any app id, a load
// (with or without bid markup) readies the ad, a play shows it whole (start, viewed, rewarded, end), and the
// bid token is made from the app id. Callbacks run on the main thread; the consent given is kept.
package com.vungle.warren;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import com.vungle.warren.error.VungleException;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public final class Vungle {
    public enum Consent { OPTED_IN, OPTED_OUT }

    private static final Handler main = new Handler(Looper.getMainLooper());
    private static volatile boolean initialized;
    private static String appId;
    private static final Set<String> loaded = new HashSet<>();
    private static Consent consent;

    private Vungle() {}

    public static void init(String appId, Context context, InitCallback callback) {
        main.post(() -> {
            if (appId == null || appId.isEmpty()) {
                callback.onError(new VungleException(VungleException.INCORRECT_APP_ID));
                return;
            }
            Vungle.appId = appId;
            initialized = true;
            callback.onSuccess();
        });
    }

    public static boolean isInitialized() { return initialized; }

    public static String getAvailableBidTokens(Context context) {
        return initialized ? appId + ":" + UUID.randomUUID() : null;
    }

    private static String key(String id, String markup) { return id + "|" + (markup == null ? "" : markup); }

    public static void loadAd(String id, LoadAdCallback callback) { loadAd(id, null, new AdConfig(), callback); }

    /**
     * Any placement id loads here, where Vungle fails ids not set up for the app.
     */
    public static void loadAd(String id, String markup, AdConfig settings, LoadAdCallback callback) {
        main.post(() -> {
            if (!initialized) {
                callback.onError(id, new VungleException(VungleException.VUNGLE_NOT_INTIALIZED));
                return;
            }
            synchronized (loaded) { loaded.add(key(id, markup)); }
            callback.onAdLoad(id);
        });
    }

    public static boolean canPlayAd(String id) { return canPlayAd(id, null); }

    public static boolean canPlayAd(String id, String markup) {
        synchronized (loaded) { return initialized && loaded.contains(key(id, markup)); }
    }

    public static void playAd(String id, AdConfig settings, PlayAdCallback callback) { playAd(id, null, settings, callback); }

    public static void playAd(String id, String markup, AdConfig settings, PlayAdCallback callback) {
        boolean playable;
        synchronized (loaded) { playable = canPlayAd(id, markup) && loaded.remove(key(id, markup)); }
        main.post(() -> {
            if (!playable) {
                callback.onError(id, new VungleException(VungleException.AD_UNABLE_TO_PLAY));
                return;
            }
            callback.creativeId(UUID.randomUUID().toString());
            callback.onAdStart(id);
            callback.onAdViewed(id);
            callback.onAdRewarded(id);
            callback.onAdEnd(id, true, false);
            callback.onAdEnd(id);
        });
    }

    public static void updateConsentStatus(Consent status, String consentMessageVersion) { consent = status; }
    public static Consent getConsentStatus() { return consent; }
    /**
     * Ignored here; Vungle keeps the COPPA status for later requests.
     */
    public static void updateUserCoppaStatus(boolean isUserCoppa) {}
}
