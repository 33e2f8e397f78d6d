/*
 * Lifecycle states for a renderer: INITIAL, LOADING, LOADED, SHOWING, SHOWN, plus
 * WEBVIEW_RP_KILLED.
 */
package com.brirarix.renderer.domain

enum class RendererState {
    INITIAL,
    LOADING,
    LOADED,
    SHOWING,
    SHOWN,
    WEBVIEW_RP_KILLED
}
