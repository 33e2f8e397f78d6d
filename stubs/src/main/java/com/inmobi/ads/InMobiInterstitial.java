// Stand-in for InMobi 9.2 (com.inmobi.ads.InMobiInterstitial). Nothing is fetched: a fetch (preload) brings a
// bid, a load readies the ad, a show plays it whole (displayed, rewards unlocked, dismissed). Callbacks run
// on the main thread, to the listener set at that time.
package com.inmobi.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import com.inmobi.ads.listeners.InterstitialAdEventListener;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import org.json.JSONException;
import org.json.JSONObject;

public class InMobiInterstitial {
    /**
     * Every fetch carries this bid; InMobi's bid comes from its ad server.
     */
    private static final double BID = 1.0;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final long placementId;
    private InterstitialAdEventListener listener;
    private AdMetaInfo fetched;
    private boolean ready;

    public InMobiInterstitial(Context context, long placementId, InterstitialAdEventListener listener) {
        this.placementId = placementId;
        this.listener = listener;
    }

    public void setListener(InterstitialAdEventListener listener) { this.listener = listener; }
    public boolean isReady() { return ready; }

    public PreloadManager getPreloadManager() {
        return new PreloadManager() {
            public void preload() { main.post(InMobiInterstitial.this::fetch); }
            public void load() {
                main.post(() -> {
                    if (fetched == null) {
                        listener.onAdLoadFailed(InMobiInterstitial.this, new InMobiAdRequestStatus(InMobiAdRequestStatus.StatusCode.REQUEST_INVALID, "preload first"));
                    } else {
                        ready = true;
                        listener.onAdLoadSucceeded(InMobiInterstitial.this, fetched);
                    }
                });
            }
        };
    }

    public void load() {
        main.post(() -> {
            fetch();
            ready = true;
            listener.onAdLoadSucceeded(this, fetched);
        });
    }

    private void fetch() {
        JSONObject bidInfo = new JSONObject();
        try {
            bidInfo.put("bidValue", BID);
            bidInfo.put("placementId", placementId);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        fetched = new AdMetaInfo(UUID.randomUUID().toString(), bidInfo);
        listener.onAdFetchSuccessful(this, fetched);
    }

    public void show() {
        AdMetaInfo shown = fetched;
        boolean wasReady = ready;
        ready = false;
        fetched = null;
        main.post(() -> {
            InterstitialAdEventListener l = listener;
            if (!wasReady) {
                l.onAdDisplayFailed(this);
                return;
            }
            Map<Object, Object> rewards = new HashMap<>();
            // A fixed reward on every show, whereas InMobi unlocks the rewards configured for a
            // rewarded placement only.
            rewards.put("coins", 1);
            l.onAdDisplayed(this, shown);
            l.onRewardsUnlocked(this, rewards);
            l.onAdDismissed(this);
        });
    }
}
