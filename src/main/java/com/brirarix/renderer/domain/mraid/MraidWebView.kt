/*
 * Defines the web view that hosts an MRAID creative: renderers load HTML through the suspending
 * load, attach the view to a container, send scripts and start or error notices into it, and
 * register click, close and rendering-error callbacks.
 */
package com.brirarix.renderer.domain.mraid

import android.view.ViewGroup
import android.webkit.WebViewClient
import android.widget.RelativeLayout

interface MraidWebView {
    fun getScreenSize(): ScreenSize
    fun addWebViewToViewGroup(viewGroup: ViewGroup)
    fun addWebViewToViewGroup(viewGroup: ViewGroup, layoutParams: RelativeLayout.LayoutParams)
    fun setOnClickListener(callback: (url: String) -> Unit)
    fun setOnCloseListener(callback: () -> Unit)
    fun setOnRenderingErrorListener(callback: (error: Throwable) -> Unit)
    suspend fun load(html: String): Boolean
    fun notifyViewStarted()
    fun notifyError(error: String)
    fun setWebViewClient(client: WebViewClient)
    fun evaluateJs(script: String)
    fun release()
}
