package com.brirarix.libs.ads.core.domain.banner

/**
 * Events used to perform different actions when the banner rotates.
 */
enum class BannerRotationEvent {
    TIME_TO_RELOAD,
    CACHE_SUCCESS,
    CACHE_FAILED
}
