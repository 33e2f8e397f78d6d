/*
 * Abstract layout that chooses an ad size once, on its first size change, from its measured size
 * in dp, then asks subclasses to apply that size and load an ad. destroy hands teardown to
 * subclasses.
 */
package com.brirarix.ads

import android.content.Context
import android.widget.RelativeLayout

abstract class BannerView(context: Context?) : RelativeLayout(context) {

    private var bannerSize: BannerSize? = null
    private val bannerSizes = listOf(BannerSize.LARGE, BannerSize.MEDIUM, BannerSize.SMALL)

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)

        // This guard makes sizing and loading run only on the first size change, and later resizes
        // keep that first size.
        if (bannerSize == null) {
            bannerSize = getBiggestBannerSizeForView(w, h, context)
            val params = layoutParams
            params.height = h
            params.width = w
            layoutParams = params
            onSetBannerSize(bannerSize)
            onLoadAd()
        }
    }

    /**
     * Converts pixels to dp and returns the first of LARGE, MEDIUM and SMALL whose width and
     * height both fit, falling back to SMALL when none fits.
     */
    private fun getBiggestBannerSizeForView(width: Int, height: Int, context: Context): BannerSize {
        val scale = context.resources.displayMetrics.density
        val heightDp = (height / scale).toInt()
        val widthDp = (width / scale).toInt()
        return bannerSizes
            .find { bannerSize ->
                widthDp >= bannerSize.width &&
                        heightDp >= bannerSize.height
            }
            ?: BannerSize.SMALL
    }

    fun destroy() {
        onDestroyAd()
    }

    abstract fun onSetBannerSize(bannerSize: BannerSize?)

    abstract fun onLoadAd()

    abstract fun onDestroyAd()
}
