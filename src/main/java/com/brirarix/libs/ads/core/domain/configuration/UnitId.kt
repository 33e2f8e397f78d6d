/*
 * Groups three ad unit id strings: rewarded video, interstitial and banner.
 */
package com.brirarix.libs.ads.core.domain.configuration

data class UnitId(val rewardedVideo: String, val interstitial: String, val banner: String)
