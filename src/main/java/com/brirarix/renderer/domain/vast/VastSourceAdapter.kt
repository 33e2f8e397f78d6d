package com.brirarix.renderer.domain.vast

import com.brirarix.renderer.domain.vast.views.VastCompanionView
import com.brirarix.renderer.domain.vast.views.VastVideoView

internal interface VastSourceAdapter {
    suspend fun loadImage(url: String)

    suspend fun loadVideo(url: String)

    fun resumePlayer()

    fun presetView(renderer: VastRenderer)

    /**
     * Progress is reported as current and remaining milliseconds, errors as a message string. clickUrl
     * may be null.
     */
    fun updatePlayer(
            vastVideoView: VastVideoView,
            clickUrl: String?,
            onVideoStarted: () -> Unit,
            onVideoError: (String) -> Unit,
            onVideoEnded: () -> Unit,
            onVideoProgress: (currentMillis: Long, remainingMillis: Long) -> Unit)

    fun pausePlayer()

    fun releasePlayer()

    /**
     * clickUrl may be null.
     */
    fun updateBitmap(vastCompanionView: VastCompanionView, clickUrl: String?)
}
