/*
 * Shows an already registered MRAID renderer full-screen in its own activity. onCreate looks the
 * renderer up in RendererLocator by the intent's id extra. It finishes at once if the lookup finds
 * nothing or the result is not an MraidRenderer. Otherwise it connects the close, click and
 * page-error callbacks, puts the web view in a black container and reports the start. Orientation
 * is locked to the current one, system bars are hidden again on each resume, back presses are
 * ignored, and onDestroy tells the renderer the view closed.
 */
package com.brirarix.renderer.domain.mraid.views

import android.app.Activity
import android.content.Context
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.RelativeLayout
import com.brirarix.renderer.domain.RendererLocator
import com.brirarix.renderer.domain.mraid.MraidRenderer
import com.brirarix.renderer.domain.playstore.PlayStoreLink

class MraidWebViewActivity : Activity() {

    private lateinit var webViewContainer: FrameLayout
    private lateinit var renderer: MraidRenderer

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        webViewContainer = FrameLayout(this)
        webViewContainer.setBackgroundColor(Color.BLACK)
        webViewContainer.layoutParams = RelativeLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        lockOrientation()

        val id: String = intent.getStringExtra("id") ?: ""
        val mraidRenderer = RendererLocator.get(id) as? MraidRenderer
        mraidRenderer?.let {
            renderer = it
            // Close and click callbacks are posted with runOnUiThread before they touch the
            // activity; the page-error callback calls finish directly.
            renderer.setOnUserClosedAdListener { runOnUiThread { finish() } }
            renderer.setOnUserClickedAdListener { link ->
                runOnUiThread { PlayStoreLink(this).launch(link) }
            }
            renderer.setOnPageErrorListener { finish() }
            val webView = renderer.webView
            webView.addWebViewToViewGroup(webViewContainer)
            setContentView(webViewContainer)
            hideNavBarAndStatusBar()
            renderer.onWebViewStarted()
        } ?: finish()
    }

    private fun lockOrientation() {
        requestedOrientation = getCurrentOrientation(this)
    }

    private fun getCurrentOrientation(context: Context): Int {
        val currentOrientation: Int = context.resources.configuration.orientation
        // Any orientation other than landscape is locked as portrait.
        return if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE
        } else {
            ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT
        }
    }

    override fun onBackPressed() = Unit

    override fun onResume() {
        super.onResume()
        hideNavBarAndStatusBar()
    }

    override fun onDestroy() {
        super.onDestroy()
        // The renderer stays uninitialized when the lookup failed, so it must be checked before it
        // is notified.
        if (this::renderer.isInitialized) {
            renderer.onWebViewClosed()
        }
    }

    private fun hideNavBarAndStatusBar() {
        window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
    }
}
