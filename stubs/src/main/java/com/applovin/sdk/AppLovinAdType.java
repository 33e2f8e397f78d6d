// Stand-in for the AppLovin SDK 10.3 (com.applovin.sdk.AppLovinAdType).
package com.applovin.sdk;

public final class AppLovinAdType {
    public static final AppLovinAdType REGULAR = new AppLovinAdType("REGULAR");
    public static final AppLovinAdType INCENTIVIZED = new AppLovinAdType("VIDEOA");

    private final String label;

    private AppLovinAdType(String label) { this.label = label; }
    public String getLabel() { return label; }
}
