// Stand-in for the AppLovin SDK 10.3 (com.applovin.sdk.AppLovinSdkSettings).
package com.applovin.sdk;

import android.content.Context;
import java.util.List;

public class AppLovinSdkSettings {
    public AppLovinSdkSettings(Context context) {}

    /** Nothing is requested, so test devices change nothing. */
    public void setTestDeviceAdvertisingIds(List<String> ids) {}
}
