/*
 * Plays a VAST video in a full-screen activity whose orientation is locked, tied to the
 * VastRenderer found under the "id" intent extra, and finishes at once if none is found. After
 * binding its views it registers through onVideoViewCreated and forwards resume and pause to the
 * renderer. The player arrives through prepare, which attaches it without controls and sets up the
 * countdown bar and the click-through. updateProgress posts its view changes with runOnUiThread.
 * Skip, click and lifecycle events all report back to the renderer, and close finishes the
 * activity on request.
 */
package com.brirarix.renderer.domain.vast.views

import android.animation.ObjectAnimator
import android.view.animation.LinearInterpolator
import android.content.Context
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ui.PlayerView
import com.brirarix.renderer.R
import com.brirarix.renderer.domain.RendererLocator
import com.brirarix.renderer.domain.playstore.PlayStoreLink
import com.brirarix.renderer.domain.vast.VastRenderer

class VastVideoPlayerActivity : AppCompatActivity(), VastVideoView {

    private lateinit var renderer: VastRenderer

    private lateinit var playerView: PlayerView
    private lateinit var playerContainer: ConstraintLayout

    private lateinit var progressTextView: TextView
    private lateinit var progressBar: ProgressBar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()

        setContentView(R.layout.activity_video_player)

        playerView = findViewById(R.id.video_view)
        playerContainer = findViewById(R.id.video_view_container)
        progressTextView = findViewById(R.id.progress_text_view)
        progressBar = findViewById(R.id.progress_circular)
        val rendererId = intent.getStringExtra("id") ?: ""

        RendererLocator.get(rendererId).let {
            if (it is VastRenderer) {
                renderer = it
            } else {
                finish()
                return
            }
        }

        // Pins the orientation the video started in, so turning the device does not rotate the
        // screen away from it.
        lockOrientation()

        renderer.onVideoViewCreated(this)
    }

    override fun onResume() {
        super.onResume()
        hideNavBarAndStatusBar()
        // The renderer stays unset when onCreate ended early through finish, so the guard skips
        // forwarding in that case.
        if (::renderer.isInitialized) renderer.onVideoViewResume(this)
    }

    override fun onPause() {
        super.onPause()
        if (::renderer.isInitialized) renderer.onVideoViewPaused(this)
    }

    override fun onBackPressed() {
        // Back navigation is disabled while the video is shown.
    }

    override fun prepare(player: Player, clickUrl: String?) {
        configurePlayer(player, playerView, clickUrl)
    }

    override fun close() {
        finish()
    }

    override fun updateProgress(remainingMs: Long) {
        runOnUiThread {
            // Integer division truncates, so 5400 ms remaining shows "05".
            progressTextView.text = String.format("%02d", remainingMs / 1000)
            // The bar animates toward the value one second ahead over 1000 ms; for example, 5400
            // ms remaining animates it to 4400.
            updateProgressBar(progressBar, (remainingMs - 1000).toInt())
        }
    }

    override fun enableSkipButton() {
        val button = findViewById<ImageButton>(R.id.close_button)
        // Only a GONE button is set up, so a repeat call after the button is visible returns
        // without adding another listener.
        if (button.visibility != View.GONE) return
        button.setOnClickListener {
            renderer.onVideoViewSkipped(this)
        }
        runOnUiThread { button.visibility = View.VISIBLE }
    }

    private fun configurePlayer(player: Player, playerView: PlayerView, clickUrl: String?) {
        playerView.player = player
        playerView.useController = false

        // Max and starting progress both equal the player's duration at prepare time, so the bar
        // starts full and drains through updateProgress.
        progressBar.max = player.duration.toInt()
        progressBar.setProgress(player.duration.toInt())

        // A tap anywhere in the container counts as a click; the link is opened only when clickUrl
        // is non-null.
        playerContainer.setOnClickListener {
            renderer.onVideoViewClicked(this)
            if (clickUrl != null) PlayStoreLink(this).launch(clickUrl)
        }

    }

    private fun updateProgressBar(progressBar: ProgressBar, progress: Int) {
        val animation = ObjectAnimator.ofInt(progressBar, "progress", progress)
        animation.interpolator = LinearInterpolator()
        animation.setDuration(1000).start()
    }

    private fun hideNavBarAndStatusBar() {
        val decorView = window.decorView
        decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                or View.SYSTEM_UI_FLAG_FULLSCREEN
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)
    }

    private fun lockOrientation() {
        // Landscape maps to user landscape, and any other value, including undefined, maps to user
        // portrait.
        requestedOrientation = getCurrentOrientation(this)
    }

    private fun getCurrentOrientation(context: Context): Int {
        val configuration: Configuration = context.resources.configuration

        return when (configuration.orientation) {
            Configuration.ORIENTATION_LANDSCAPE -> {
                ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE
            }
            else -> ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT
        }
    }
}
