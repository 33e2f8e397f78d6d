/*
 * Error reason strings for Fyber; FyberBanner starts its error text with FAILED_TO_DISPLAY_BANNER.
 */
package com.brirarix.libs.ads.adnets.fyber

const val BANNERS_NOT_SUPPORTED = "BannersNotSupported"
const val FAILED_TO_DISPLAY_BANNER = "FailedToDisplayBanner"
