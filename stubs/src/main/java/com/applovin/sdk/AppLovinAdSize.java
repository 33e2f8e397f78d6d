// Stand-in for the AppLovin SDK 10.3 (com.applovin.sdk.AppLovinAdSize): sizes in dp (-1: fills the width).
package com.applovin.sdk;

public final class AppLovinAdSize {
    public static final AppLovinAdSize BANNER = new AppLovinAdSize(-1, 50);
    public static final AppLovinAdSize LEADER = new AppLovinAdSize(-1, 90);

    private final int width;
    private final int height;

    private AppLovinAdSize(int width, int height) { this.width = width; this.height = height; }
    public int getWidth() { return width; }
    public int getHeight() { return height; }
}
