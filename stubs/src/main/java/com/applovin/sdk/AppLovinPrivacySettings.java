// Stand-in for the AppLovin SDK 10.3 (com.applovin.sdk.AppLovinPrivacySettings): keeps the consent and age flags it is given.
package com.applovin.sdk;

import android.content.Context;

public class AppLovinPrivacySettings {
    private static boolean hasUserConsent;
    private static boolean isAgeRestrictedUser;

    public static void setHasUserConsent(boolean consent, Context context) { hasUserConsent = consent; }
    public static boolean hasUserConsent(Context context) { return hasUserConsent; }
    public static void setIsAgeRestrictedUser(boolean restricted, Context context) { isAgeRestrictedUser = restricted; }
    public static boolean isAgeRestrictedUser(Context context) { return isAgeRestrictedUser; }
}
