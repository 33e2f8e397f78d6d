// Stand-in for the AppLovin SDK 10.3 (com.applovin.sdk.AppLovinSdkConfiguration).
package com.applovin.sdk;

public class AppLovinSdkConfiguration {}
