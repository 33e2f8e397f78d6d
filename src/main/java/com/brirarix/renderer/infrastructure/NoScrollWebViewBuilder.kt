/*
 * Implements WebViewBuilder; every build call returns a new WebView.
 */
package com.brirarix.renderer.infrastructure

import android.annotation.SuppressLint
import android.content.Context
import android.view.MotionEvent
import android.view.View
import android.webkit.WebView

/**
 * Builds a WebView with JavaScript on that neither scrolls nor shows scroll bars. Must be called
 * on the main thread.
 */
class NoScrollWebViewBuilder(private val context: Context) : WebViewBuilder {
    /**
     * Silences lint about enabling JavaScript and about a touch listener that never calls
     * performClick.
     */
    @SuppressLint("SetJavaScriptEnabled", "ClickableViewAccessibility")
    override fun build(): WebView = WebView(context).apply {
        settings.javaScriptEnabled = true
        // DOM storage lets the page use localStorage and sessionStorage.
        settings.domStorageEnabled = true
        isVerticalScrollBarEnabled = false
        isHorizontalScrollBarEnabled = false
        // No overscroll glow or stretch at the edges either.
        overScrollMode = View.OVER_SCROLL_NEVER
        // Moves are swallowed, so the page cannot be scrolled; taps still reach it.
        setOnTouchListener { _, event -> event.action == MotionEvent.ACTION_MOVE }
    }
}
