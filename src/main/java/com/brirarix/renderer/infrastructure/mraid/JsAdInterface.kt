/*
 * Bridges an ad page's JavaScript and native code. The annotated methods can be called from the
 * page, and the notify methods send events back by evaluating script that calls mraid.call. Click
 * and close requests reach native code only through the callbacks stored by the two listener
 * setters, and are dropped until those are set. The tracked state starts as loading and becomes
 * default once notifyViewStarted runs.
 */
package com.brirarix.renderer.infrastructure.mraid

import android.webkit.JavascriptInterface

import com.brirarix.renderer.domain.mraid.MraidWebView

class JsAdInterface(private val webView: MraidWebView) {
    private var currentState: State = State.LOADING
    private var onCloseClickedCallback: (() -> Unit)? = null
    private var onClickedCallback: ((link: String) -> Unit)? = null

    /**
     * Sends ready before stateChange so page listeners see the ad ready first; getState already
     * returns default during both.
     */
    fun notifyViewStarted() {
        currentState = State.DEFAULT
        webView.evaluateJs("javascript:mraid.call('ready', undefined);")
        notifyStateChanged(currentState)
    }

    fun notifyStateChanged(state: State) {
        webView.evaluateJs("javascript:mraid.call('stateChange', '" + state.value + "');")
    }

    fun notifyError(error: String) {
        webView.evaluateJs("javascript:mraid.call('error', '" + error + "');")
    }

    fun setOnCloseListener(callback: () -> Unit) {
        onCloseClickedCallback = callback
    }

    fun setOnClickListener(callback: (link: String) -> Unit) {
        onClickedCallback = callback
    }

    @JavascriptInterface
    fun open(link: String?) {
        // A null link is ignored and no callback fires.
        if (link != null) {
            onClickedCallback?.invoke(link)
        }
    }

    @JavascriptInterface
    fun close() {
        onCloseClickedCallback?.invoke()
    }

    @JavascriptInterface
    fun expand() {
        notifyError("expand not supported")
    }

    @JavascriptInterface
    fun getState(): String {
        return currentState.value
    }

    @JavascriptInterface
    fun useCustomClose(value: Boolean?) {
        // Custom close requests are ignored.
    }

    @JavascriptInterface
    fun getScreenWidth(): Int {
        return webView.getScreenSize().width
    }

    @JavascriptInterface
    fun getScreenHeight(): Int {
        return webView.getScreenSize().height
    }

    @JavascriptInterface
    fun getVersion(): String {
        return "2.0"
    }

    enum class State(val value: String) {
        LOADING("loading"),
        DEFAULT("default"),
        EXPANDED("expanded")
    }
}
