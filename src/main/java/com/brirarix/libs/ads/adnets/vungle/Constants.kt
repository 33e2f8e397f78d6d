/*
 * Shared text constants for the Vungle ad network package.
 */
package com.brirarix.libs.ads.adnets.vungle

const val VUNGLE_NOT_INITIALIZED = "vungle is not yet initialized"
const val BANNERS_NOT_SUPPORTED = "BannersNotSupported"
