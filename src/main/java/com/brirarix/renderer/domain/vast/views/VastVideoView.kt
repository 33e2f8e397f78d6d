/*
 * Callbacks through which a video screen takes a player, shows a countdown, enables skip and
 * closes.
 */
package com.brirarix.renderer.domain.vast.views

import com.google.android.exoplayer2.Player

interface VastVideoView {
    fun prepare(player: Player, clickUrl: String?)
    fun updateProgress(remainingMs: Long)
    fun enableSkipButton()
    fun close()
}
