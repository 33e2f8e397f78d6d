/*
 * Loads an HTML string into the owner's WebView and turns the page's outcome into the owner's
 * response deferred, which NativeMraidWebView.load awaits. The client installed here records
 * resource errors in webViewError and completes response with true or false when the page
 * finishes. It also reports loss of the render process through onRenderingErrorListener. The
 * function's value is non-null exactly when a WebView existed to load into.
 */
package com.brirarix.renderer.infrastructure.mraid

import android.os.Build
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import com.brirarix.renderer.infrastructure.mraid.exceptions.RenderingProcessKilledByInternalErrorException
import com.brirarix.renderer.infrastructure.mraid.exceptions.RenderingProcessRanOutOfMemoryException

/**
 * Returns null and loads nothing when webView is null.
 */
internal suspend fun NativeMraidWebView.loadHtmlIntoWebView(
    html: String
) = webView?.run {
    // Inside run, this is the WebView, so the owner is reached through the labelled receiver.
    val mraid = this@loadHtmlIntoWebView

    val webViewClient = object : WebViewClient() {
        override fun onPageFinished(view: WebView?, url: String?) {
            // complete has no effect once response is already done, so only the first finish of a
            // load decides its result.
            super.onPageFinished(view, url)
            // Any resource error seen during this load makes the result false; the flag is never
            // reset here.
            response.complete(!webViewError)
        }

        override fun onReceivedError(
            view: WebView?,
            request: WebResourceRequest?,
            error: WebResourceError?
        ) {
            super.onReceivedError(view, request, error)
            // Stays true until load resets it before the next page.
            webViewError = true
        }

        override fun onRenderProcessGone(
            view: WebView,
            detail: RenderProcessGoneDetail
        ): Boolean {
            // didCrash() exists only from API 26.
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val didCrash = detail.didCrash()
                if (!didCrash) {
                    // If the reason is OOM, make room by destroying the web view
                    mraid.release()
                    mraid.onRenderingErrorListener(RenderingProcessRanOutOfMemoryException())
                } else {
                    mraid.onRenderingErrorListener(RenderingProcessKilledByInternalErrorException())
                }
                // True marks the loss as handled; false on a real crash lets the system kill the
                // app process.
                !didCrash
            } else {
                mraid.onRenderingErrorListener(RenderingProcessKilledByInternalErrorException())
                // The default returns false, so the app process is killed.
                super.onRenderProcessGone(view, detail)
            }
        }
    }
    // The client is installed before loading, so it sees the errors and the finish of this very
    // page.
    setWebViewClient(webViewClient)
    loadDataWithBaseURL(null, html, "text/html; charset=UTF-8", null, null)
}
