@file:JvmName("BannerKt")

package com.brirarix.libs.ads.core.domain.banner

/**
 * Set on each banner view so Banner can find it with findViewWithTag.
 */
const val BANNER_VIEW_TAG = "BannerAd"
