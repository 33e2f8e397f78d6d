/*
 * Owns at most one WebView, kept between loads and dropped by release. load builds the view on the
 * main thread when there is none, registers the bridge, resets the error flag and the response,
 * then starts the page through loadHtmlIntoWebView. It then suspends until that page's client
 * completes response. webViewError, response and onRenderingErrorListener are shared with that
 * function's WebViewClient.
 */
package com.brirarix.renderer.infrastructure.mraid

import android.content.res.Resources
import android.os.Handler
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.RelativeLayout
import com.brirarix.renderer.domain.mraid.MraidWebView
import com.brirarix.renderer.domain.mraid.ScreenSize
import com.brirarix.renderer.infrastructure.WebViewBuilder
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.math.roundToInt

/**
 * MraidWebView over an Android WebView built on first load, with [JsAdInterface] registered as the
 * page's `JsAdInterface` bridge. View work is done on the main thread.
 */
open class NativeMraidWebView(
    private val webViewBuilder: WebViewBuilder
) : MraidWebView {
    /**
     * Null before the first load and after release has run; the methods below then do nothing with
     * it.
     */
    internal var webView: WebView? = null
    internal var webViewError = false
    internal var response = CompletableDeferred<Boolean>()
    internal var onRenderingErrorListener: (Throwable) -> Unit = {}
    private val jsAdInterface = JsAdInterface(this)
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Returns false when no page was started or the page reported a resource error; otherwise it
     * suspends until onPageFinished completes the deferred.
     */
    override suspend fun load(html: String): Boolean {
        val started = withContext(Dispatchers.Main) {
            val view = webView ?: webViewBuilder.build().also { webView = it }
            view.addJavascriptInterface(jsAdInterface, JsFacade.className)
            // The flag and deferred are reset before the page starts, so the awaited result starts
            // clean for this load.
            webViewError = false
            response = CompletableDeferred()
            loadHtmlIntoWebView(html) != null
        }
        return started && response.await()
    }

    override fun getScreenSize(): ScreenSize {
        // System display metrics in pixels are turned into density-independent units: 1080 px at
        // density 2.625 is 411.4, rounded to 411.
        val displayMetrics = Resources.getSystem().displayMetrics
        return ScreenSize(
            width = (displayMetrics.widthPixels / displayMetrics.density).roundToInt(),
            height = (displayMetrics.heightPixels / displayMetrics.density).roundToInt()
        )
    }

    override fun addWebViewToViewGroup(viewGroup: ViewGroup) {
        // The view is first detached from any current parent, since a view can have only one.
        // Nothing happens before a load has built it.
        webView?.let {
            (it.parent as? ViewGroup)?.removeView(it)
            viewGroup.addView(it)
        }
    }

    override fun addWebViewToViewGroup(viewGroup: ViewGroup, layoutParams: RelativeLayout.LayoutParams) {
        webView?.let {
            (it.parent as? ViewGroup)?.removeView(it)
            viewGroup.addView(it, layoutParams)
        }
    }

    override fun setOnClickListener(callback: (url: String) -> Unit) {
        jsAdInterface.setOnClickListener(callback)
    }

    override fun setOnCloseListener(callback: () -> Unit) {
        jsAdInterface.setOnCloseListener(callback)
    }

    override fun setOnRenderingErrorListener(callback: (error: Throwable) -> Unit) {
        onRenderingErrorListener = callback
    }

    override fun notifyViewStarted() {
        jsAdInterface.notifyViewStarted()
    }

    override fun notifyError(error: String) {
        jsAdInterface.notifyError(error)
    }

    override fun setWebViewClient(client: WebViewClient) {
        webView?.webViewClient = client
    }

    /**
     * May be called from the page's bridge thread; the script runs on the main thread.
     */
    override fun evaluateJs(script: String) {
        // Does nothing if the view is gone by the time the post runs.
        mainHandler.post { webView?.evaluateJavascript(script, null) }
    }

    override fun release() {
        // Destroying and clearing happen later on the main thread, so webView is still set right
        // after release returns. The next load then builds a new view.
        mainHandler.post {
            webView?.destroy()
            webView = null
        }
    }
}
