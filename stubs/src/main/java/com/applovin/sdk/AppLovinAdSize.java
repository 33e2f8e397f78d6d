// Stand-in for the AppLovin SDK 10.3 (com.applovin.sdk.AppLovinAdSize).
package com.applovin.sdk;

public final class AppLovinAdSize {
    public static final AppLovinAdSize BANNER = new AppLovinAdSize();
    public static final AppLovinAdSize LEADER = new AppLovinAdSize();

    private AppLovinAdSize() {}
}
