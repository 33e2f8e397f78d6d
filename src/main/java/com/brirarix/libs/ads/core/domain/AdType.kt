/*
 * Lists the three ad formats and decides which are cached ahead; only BANNER is loaded at show
 * time.
 */
package com.brirarix.libs.ads.core.domain

/**
 * The ad formats the SDK serves. Its name (toString()) is sent as the analytics "type".
 */
enum class AdType {
    BANNER,
    INTERSTITIAL,
    REWARDED_VIDEO;

    /**
     * Banners are loaded when shown, so only fullscreen types are cached ahead.
     */
    fun shouldCache(): Boolean = this != BANNER
}
