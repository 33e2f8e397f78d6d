// Stand-in for the AppLovin SDK 10.3 (com.applovin.sdk.AppLovinAd).
package com.applovin.sdk;

public interface AppLovinAd {
    AppLovinAdType getType();
}
