// Stand-in for Unity Ads 3.7 (com.unity3d.ads.UnityAds). Nothing is fetched: initialize succeeds for any game id, a load succeeds at
// once, a show plays the ad to its end. The bid token is made from the game id of the initialize call; a
// load with ad markup (a bid) needs a non-empty markup. Callbacks run on the main thread.
package com.unity3d.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class UnityAds {
    private static final Handler main = new Handler(Looper.getMainLooper());
    private static volatile boolean initialized;
    private static String gameId;
    /** Loaded placements, each with the object id of its load ("" for a plain load). */
    private static final Map<String, String> loaded = new HashMap<>();

    public enum UnityAdsInitializationError { INTERNAL_ERROR, INVALID_ARGUMENT, AD_BLOCKER_DETECTED }
    public enum UnityAdsLoadError { INITIALIZE_FAILED, INTERNAL_ERROR, INVALID_ARGUMENT, NO_FILL, TIMEOUT }
    public enum UnityAdsShowError { NOT_INITIALIZED, NOT_READY, VIDEO_PLAYER_ERROR, INVALID_ARGUMENT, NO_CONNECTION, ALREADY_SHOWING, INTERNAL_ERROR }
    public enum UnityAdsShowCompletionState { SKIPPED, COMPLETED }

    private UnityAds() {}

    /**
     * testMode and enablePerPlacementLoad are ignored here; in Unity Ads they choose test ads and
     * per-placement loading.
     */
    public static void initialize(Context context, String gameId, boolean testMode, boolean enablePerPlacementLoad,
                                  IUnityAdsInitializationListener listener) {
        main.post(() -> {
            if (gameId == null || gameId.isEmpty()) {
                listener.onInitializationFailed(UnityAdsInitializationError.INVALID_ARGUMENT, "Game ID is empty");
                return;
            }
            UnityAds.gameId = gameId;
            initialized = true;
            listener.onInitializationComplete();
        });
    }

    public static boolean isInitialized() { return initialized; }

    public static String getToken() {
        if (!initialized) return null;
        return gameId + ":" + UUID.randomUUID();
    }

    public static void load(String placementId, IUnityAdsLoadListener listener) {
        load(placementId, new UnityAdsLoadOptions(), listener);
    }

    public static void load(String placementId, UnityAdsLoadOptions options, IUnityAdsLoadListener listener) {
        main.post(() -> {
            String markup = options.getAdMarkup();
            if (!initialized) {
                listener.onUnityAdsFailedToLoad(placementId, UnityAdsLoadError.INITIALIZE_FAILED, "Unity Ads is not initialized");
            } else if (markup != null && markup.isEmpty()) {
                listener.onUnityAdsFailedToLoad(placementId, UnityAdsLoadError.INVALID_ARGUMENT, "The ad markup is empty");
            } else {
                String objectId = options.getObjectId();
                synchronized (UnityAds.class) { loaded.put(placementId, objectId == null ? "" : objectId); }
                listener.onUnityAdsAdLoaded(placementId);
            }
        });
    }

    public static void show(Activity activity, String placementId, IUnityAdsShowListener listener) {
        show(activity, placementId, new UnityAdsShowOptions(), listener);
    }

    /**
     * The activity is ignored, since nothing is drawn; Unity Ads opens its player over it.
     */
    public static void show(Activity activity, String placementId, UnityAdsShowOptions options, IUnityAdsShowListener listener) {
        main.post(() -> {
            String objectId = options.getObjectId() == null ? "" : options.getObjectId();
            String loadedId;
            synchronized (UnityAds.class) { loadedId = loaded.get(placementId); }
            if (!initialized) {
                listener.onUnityAdsShowFailure(placementId, UnityAdsShowError.NOT_INITIALIZED, "Unity Ads is not initialized");
            } else if (loadedId == null || !loadedId.equals(objectId)) {
                listener.onUnityAdsShowFailure(placementId, UnityAdsShowError.NOT_READY, "Placement " + placementId + " is not ready");
            } else {
                synchronized (UnityAds.class) { loaded.remove(placementId); }
                listener.onUnityAdsShowStart(placementId);
                listener.onUnityAdsShowComplete(placementId, UnityAdsShowCompletionState.COMPLETED);
            }
        });
    }
}
