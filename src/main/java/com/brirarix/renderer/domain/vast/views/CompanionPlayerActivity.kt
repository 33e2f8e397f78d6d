/*
 * Shows a companion image full screen for the VastRenderer found under the "id" intent extra, and
 * finishes at once if that lookup does not yield a VastRenderer. After the views are bound, it
 * registers itself with the renderer through onCompanionViewCreated. The bitmap and optional click
 * URL arrive later through prepare, which binds the image and reports onCompanionStarted. The
 * close button and back both report onCompanionEnded before finishing, a tap on the image reports
 * onCompanionClicked, and close finishes the activity on request.
 */
package com.brirarix.renderer.domain.vast.views

import android.graphics.Bitmap
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import com.brirarix.renderer.R
import com.brirarix.renderer.domain.RendererLocator
import com.brirarix.renderer.domain.playstore.PlayStoreLink
import com.brirarix.renderer.domain.vast.VastRenderer

/**
 * Activity to show an image asset in full screen. Used for displaying VAST 'companion' ads, which
 * are just static images with an associated click action.
 */
class CompanionPlayerActivity : AppCompatActivity(), VastCompanionView {

    private lateinit var renderer: VastRenderer

    private lateinit var imageView: ImageView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()

        setContentView(R.layout.activity_companion_player)

        imageView = findViewById(R.id.image_view)

        // A missing extra becomes an empty id, which goes through the same lookup; anything other
        // than a VastRenderer ends the activity before any listener is set.
        val rendererId = intent.getStringExtra("id") ?: ""

        RendererLocator.get(rendererId).let {
            if (it is VastRenderer) {
                renderer = it
            } else {
                finish()
                return
            }
        }

        findViewById<ImageView>(R.id.close_button).setOnClickListener {
            renderer.onCompanionEnded()
            finish()
        }

        // Registration comes last so the renderer only sees a view whose imageView and renderer
        // are already set.
        renderer.onCompanionViewCreated(this)
    }

    /**
     * Back closes the end card as its close button does.
     */
    override fun onBackPressed() {
        renderer.onCompanionEnded()
        finish()
    }

    override fun onResume() {
        super.onResume()
        hideNavBarAndStatusBar()
    }

    private fun hideNavBarAndStatusBar() {
        val decorView = window.decorView
        decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                or View.SYSTEM_UI_FLAG_FULLSCREEN
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)
    }

    override fun prepare(bitmap: Bitmap, clickUrl: String?) {
        configureImageView(bitmap, clickUrl)
        // Started is reported only after the image and its click listener are in place.
        renderer.onCompanionStarted()
    }

    override fun close() {
        finish()
    }

    private fun configureImageView(bitmap: Bitmap, clickUrl: String?) {
        imageView.setImageBitmap(bitmap)
        imageView.setOnClickListener {
            renderer.onCompanionClicked()
            // With a null clickUrl the click is still reported but nothing is opened.
            if (clickUrl != null) PlayStoreLink(this).launch(clickUrl)
        }
    }
}
