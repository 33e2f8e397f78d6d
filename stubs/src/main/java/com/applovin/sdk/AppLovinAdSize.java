// Stand-in for the AppLovin SDK 10.3 (com.applovin.sdk.AppLovinAdSize).
package com.applovin.sdk;

public final class AppLovinAdSize {
    public static final AppLovinAdSize BANNER = new AppLovinAdSize(50);
    public static final AppLovinAdSize LEADER = new AppLovinAdSize(90);

    private final int height;

    private AppLovinAdSize(int height) { this.height = height; }

    /** The height in dp. */
    public int getHeight() { return height; }
}
