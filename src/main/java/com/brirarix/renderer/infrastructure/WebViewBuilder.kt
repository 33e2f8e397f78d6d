/*
 * Contract for supplying a WebView instance to the rendering code.
 */
package com.brirarix.renderer.infrastructure

import android.webkit.WebView

interface WebViewBuilder {
    fun build(): WebView
}
