// Stand-in for Google Mobile Ads' AdMob adapter class (com.google.ads.mediation.admob.AdMobAdapter), used
// only as the key of an AdRequest's network extras.
package com.google.ads.mediation.admob;

public final class AdMobAdapter {}
