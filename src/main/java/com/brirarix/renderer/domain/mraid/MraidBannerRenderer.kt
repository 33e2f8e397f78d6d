/*
 * Shows an MRAID creative as an inline banner inside a caller's container. attachToView routes
 * both page navigation and the user-click callback to PlayStoreLink, then adds the web view at
 * full size on the main thread. show reports a web view error when the container is null;
 * otherwise it calls the base renderer's show and signals the start only if that succeeds.
 */
package com.brirarix.renderer.domain.mraid

import android.content.Context
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.RelativeLayout
import com.brirarix.renderer.domain.LogLevel
import com.brirarix.renderer.domain.playstore.PlayStoreLink
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class MraidBannerRenderer(
    val context: Context,
    payload: String,
    webView: MraidWebView,
    logLevel: LogLevel = LogLevel.INFO
) : MraidRenderer(context, payload, webView, logLevel) {

    override fun attachToView(viewGroup: ViewGroup?) {
        if (viewGroup == null) return

        webView.setWebViewClient(object : WebViewClient() {
            // Returning true blocks the WebView's own navigation, so the creative page stays in
            // place; only a non-null URL is passed to PlayStoreLink.
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                url?.let { PlayStoreLink(context).launch(it) }
                return true
            }
        })
        // The creative's mraid.open links are opened as the interstitial's activity opens them.
        setOnUserClickedAdListener { link -> PlayStoreLink(context).launch(link) }

        // The view is added asynchronously on the main dispatcher, so attachToView returns before
        // the web view is in the hierarchy.
        GlobalScope.launch(Dispatchers.Main) {
            webView.addWebViewToViewGroup(
                viewGroup = viewGroup,
                layoutParams = RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
            )
        }
    }

    override fun show(viewGroup: ViewGroup?): Boolean {
        if (viewGroup == null) {
            onWebViewError(error = "no viewGroup was passed to attach webview")
            return false
        }
        val rendererStarted = super.show(viewGroup)
        if (rendererStarted) {
            onWebViewStarted()
        }
        return rendererStarted
    }
}
