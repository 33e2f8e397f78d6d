/*
 * Loads a VAST ad's video into an ExoPlayer and its companion image into a bitmap, then binds both
 * to views and starts the player activities. loadVideo has to finish before updatePlayer,
 * pausePlayer, resumePlayer or releasePlayer run, since they all use the lateinit player.
 * loadImage fills the bitmap that updateBitmap reads. updatePlayer connects player events to
 * callbacks and starts a once-per-second progress ticker on the main looper; releasePlayer stops
 * that ticker before freeing the player.
 */
package com.brirarix.renderer.infrastructure.vast

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import com.google.android.exoplayer2.DefaultLoadControl
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource
import com.brirarix.renderer.domain.RendererLocator
import com.brirarix.renderer.domain.vast.VastRenderer
import com.brirarix.renderer.domain.vast.VastSourceAdapter
import com.brirarix.renderer.domain.vast.views.CompanionPlayerActivity
import com.brirarix.renderer.domain.vast.views.VastCompanionView
import com.brirarix.renderer.domain.vast.views.VastVideoPlayerActivity
import com.brirarix.renderer.domain.vast.views.VastVideoView
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

data class VastSource(
    val context: Context,
    val imageDownloader: ImageDownloader
) : VastSourceAdapter {

    private var bitmap: Bitmap? = null
    private lateinit var player: Player
    private var progressHandler: Handler? = null

    override suspend fun loadVideo(url: String) {
        // Turns the listener callbacks into a suspending result: loadVideo returns only once the
        // player reaches STATE_READY, and a player error is rethrown from await.
        val bindState = CompletableDeferred<Boolean>()
        // The player is built and prepared on the main thread, so its callbacks and later calls
        // all run on the main looper.
        withContext(Dispatchers.Main) {
            val httpDataSourceFactory = DefaultHttpDataSource.Factory()
            val media = ProgressiveMediaSource.Factory(httpDataSourceFactory)
                .createMediaSource(MediaItem.fromUri(url))
            val loadControl = DefaultLoadControl.Builder().apply {
                // Buffers at least 3000 ms and at most 5000 ms, starts playback with no buffered
                // minimum, and needs 2000 ms after a rebuffer.
                setBufferDurationsMs(3000, 5000, 0, 2000)
            }.build()

            player = SimpleExoPlayer.Builder(context)
                .setLoadControl(loadControl)
                .build()
                .apply {
                    setMediaSource(media)
                }
        }

        // Completes once the player is ready, or fails on a player error
        player.addListener(object : Player.EventListener {
            override fun onPlaybackStateChanged(state: Int) {
                super.onPlaybackStateChanged(state)
                if (state == Player.STATE_READY) {
                    // Later READY transitions, such as those after buffering, do nothing because a
                    // CompletableDeferred completes only once.
                    bindState.complete(true)
                }
            }

            override fun onPlayerError(error: ExoPlaybackException) {
                super.onPlayerError(error)
                bindState.completeExceptionally(error)
            }
        })
        withContext(Dispatchers.Main) {
            // The listener is attached before prepare, so the first READY or error cannot be
            // missed.
            player.prepare()
        }
        bindState.await()
    }

    override suspend fun loadImage(url: String) {
        bitmap = imageDownloader.downloadImage(url)
    }

    override fun updatePlayer(
        vastVideoView: VastVideoView,
        clickUrl: String?,
        onVideoStarted: () -> Unit,
        onVideoError: (String) -> Unit,
        onVideoEnded: () -> Unit,
        onVideoProgress: (Long, Long) -> Unit
    ) {
        vastVideoView.prepare(player, clickUrl)
        player.addListener(object : Player.EventListener {
            override fun onIsPlayingChanged(isPlaying: Boolean) {
                super.onIsPlayingChanged(isPlaying)
                // Checking for position 0 keeps resumes after a pause, which start at a later
                // position, from firing onVideoStarted again.
                if (isPlaying && player.currentPosition == 0L) {
                    onVideoStarted()
                }
            }

            override fun onPlaybackStateChanged(state: Int) {
                super.onPlaybackStateChanged(state)
                if (state == Player.STATE_ENDED) {
                    onVideoEnded()
                }
            }

            override fun onPlayerError(error: ExoPlaybackException) {
                super.onPlayerError(error)
                onVideoError(error.localizedMessage ?: "Error message was null.")
            }
        })
        // Reports elapsed time and time left; for a 30000 ms video at 12000 ms, the callback gets
        // (12000, 18000).
        startProgress(player, handler = { progress ->
            onVideoProgress(progress, player.duration - progress)
        })
    }

    private fun startProgress(
        player: Player,
        handler: (Long) -> Unit
    ) {
        // The stop condition uses the duration read once, when progress tracking starts.
        val duration = player.duration

        // Reports 0 at once, so the first update does not wait for the first one-second tick.
        handler(0)

        progressHandler = Handler(Looper.getMainLooper())
        // Reports the position every second until the end of the video
        val runnable: Runnable = object : Runnable {
            override fun run() {
                val currentPosition = player.currentPosition
                handler(currentPosition)

                // Each tick reschedules itself while the position is below the duration, so the
                // tick that reaches the end sends one last report and then stops.
                if (currentPosition < duration) {
                    progressHandler?.postDelayed(this, 1000)
                }
            }
        }

        progressHandler?.postDelayed(runnable, 1000)
    }

    private fun stopProgress() {
        // A null token removes every pending runnable and message on this handler.
        progressHandler?.removeCallbacksAndMessages(null)
        progressHandler = null
    }

    override fun updateBitmap(vastCompanionView: VastCompanionView, clickUrl: String?) {
        val bitmap = this@VastSource.bitmap
        // With no bitmap, because loadImage never ran or returned null, the companion view is
        // closed instead of shown.
        return if (bitmap != null) {
            vastCompanionView.prepare(bitmap, clickUrl)
        } else {
            vastCompanionView.close()
        }
    }

    override fun presetView(renderer: VastRenderer) {

        // The renderer is stored under the same id that each intent carries as its "id" extra.
        RendererLocator.put(renderer.viewModel.id, renderer)
        val vastIntent = Intent(context, VastVideoPlayerActivity::class.java)
        vastIntent.putExtra("id", renderer.viewModel.id)

        fun createCompanionViewIntent(): Intent? {
            return if (renderer.viewModel.companionCreative != null) {
                Intent(context, CompanionPlayerActivity::class.java)
            } else {
                null
            }
        }

        val companionIntent = createCompanionViewIntent()
        companionIntent?.let {
            it.putExtra("id", renderer.viewModel.id)
        }
        // startActivities puts the last intent on top, so the video activity shows first with the
        // companion activity below it, when one exists.
        arrayOf(companionIntent, vastIntent)
            .filterNotNull()
            .toTypedArray()
            .run {
                context.startActivities(
                    this
                )
            }
    }

    override fun pausePlayer() {
        player.pause()
    }

    override fun resumePlayer() {
        player.play()
    }

    override fun releasePlayer() {
        // The ticker is stopped first so that no pending tick reads a released player.
        stopProgress()
        player.release()
    }
}
