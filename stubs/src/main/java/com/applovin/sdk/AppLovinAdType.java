// Stand-in for the AppLovin SDK 10.3 (com.applovin.sdk.AppLovinAdType).
package com.applovin.sdk;

public final class AppLovinAdType {
    public static final AppLovinAdType REGULAR = new AppLovinAdType();
    public static final AppLovinAdType INCENTIVIZED = new AppLovinAdType();

    private AppLovinAdType() {}
}
