// Stand-in for Google Play services' AdvertisingIdClient (play-services-ads-identifier, served only
// as an AAR). Called members only. The device's ad id is one random id per process; the
// "limit ad tracking" choice is read from Settings.Secure "limit_ad_tracking" (0 or unset: not limited).
package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.provider.Settings;
import java.util.UUID;

public class AdvertisingIdClient {
    private static final String DEVICE_ID = UUID.randomUUID().toString();

    /**
     * Declares no exceptions and answers on any thread, unlike Play services, which throws when
     * called on the main thread and can throw IOException.
     */
    public static Info getAdvertisingIdInfo(Context context) {
        boolean limited = Settings.Secure.getInt(context.getContentResolver(), "limit_ad_tracking", 0) != 0;
        return new Info(DEVICE_ID, limited);
    }

    public static final class Info {
        private final String id;
        private final boolean limitAdTrackingEnabled;

        public Info(String id, boolean limitAdTrackingEnabled) {
            this.id = id;
            this.limitAdTrackingEnabled = limitAdTrackingEnabled;
        }

        public String getId() {
            return id;
        }

        public boolean isLimitAdTrackingEnabled() {
            return limitAdTrackingEnabled;
        }
    }
}
