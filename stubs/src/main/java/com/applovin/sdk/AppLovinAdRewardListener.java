// Stand-in for the AppLovin SDK 10.3 (com.applovin.sdk.AppLovinAdRewardListener).
package com.applovin.sdk;

/**
 * Declares no callbacks, unlike the SDK's interface, which has userRewardVerified and related
 * methods.
 */
public interface AppLovinAdRewardListener {
}
