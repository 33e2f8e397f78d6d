/*
 * Holds the outcome of showing a banner, tied to the preload transaction it came from. Fill and
 * NoFill differ only in their type and their toString text, FILL or NO_FILL.
 */
package com.brirarix.libs.ads.core.domain.banner

import com.brirarix.libs.ads.core.domain.BannerPreloadTransaction

sealed class DisplayBannerResult(val bannerPreloadTransaction: BannerPreloadTransaction) {
    class Fill(bannerPreloadTransaction: BannerPreloadTransaction): DisplayBannerResult(bannerPreloadTransaction) {
        override fun toString(): String {
            return "FILL"
        }
    }
    class NoFill(bannerPreloadTransaction: BannerPreloadTransaction): DisplayBannerResult(bannerPreloadTransaction) {
        override fun toString(): String {
            return "NO_FILL"
        }
    }
}
