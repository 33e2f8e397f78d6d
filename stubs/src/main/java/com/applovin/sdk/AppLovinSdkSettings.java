// Stand-in for the AppLovin SDK 10.3 (com.applovin.sdk.AppLovinSdkSettings).
package com.applovin.sdk;

import android.content.Context;
import java.util.ArrayList;
import java.util.List;

public class AppLovinSdkSettings {
    private List<String> testDeviceAdvertisingIds = new ArrayList<>();

    public AppLovinSdkSettings(Context context) {}

    public void setTestDeviceAdvertisingIds(List<String> ids) { testDeviceAdvertisingIds = new ArrayList<>(ids); }
    public List<String> getTestDeviceAdvertisingIds() { return testDeviceAdvertisingIds; }
}
