/*
 * Reports the banner view's own measured size, rather than the device display, as its screen size.
 */
package com.brirarix.renderer.infrastructure.mraid

import android.content.res.Resources

import com.brirarix.renderer.domain.mraid.ScreenSize
import com.brirarix.renderer.infrastructure.WebViewBuilder

import kotlin.math.roundToInt

class NativeMraidBannerWebView(
    webViewBuilder: WebViewBuilder
) : NativeMraidWebView(webViewBuilder) {
    override fun getScreenSize(): ScreenSize {
        val displayMetrics = Resources.getSystem().displayMetrics

        // Pixels are divided by display density and rounded, e.g. 720 px at density 2.0 gives 360.
        return ScreenSize(
            width = (webView!!.measuredWidth / displayMetrics.density).roundToInt(),
            height = (webView!!.measuredHeight / displayMetrics.density).roundToInt()
        )
    }
}
