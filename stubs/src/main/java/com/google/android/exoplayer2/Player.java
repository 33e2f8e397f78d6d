// Stand-in for ExoPlayer 2.13's com.google.android.exoplayer2.Player (not served here): only the members the renderer calls.
package com.google.android.exoplayer2;

public interface Player {
    int STATE_READY = 3;
    int STATE_ENDED = 4;

    /** Listener of player events; every method has an empty default, as in ExoPlayer. */
    interface EventListener {
        default void onPlaybackStateChanged(int state) {}

        default void onIsPlayingChanged(boolean isPlaying) {}

        default void onPlayerError(ExoPlaybackException error) {}
    }

    void addListener(EventListener listener);

    void prepare();

    void play();

    void pause();

    void release();

    long getCurrentPosition();

    /** Negative while unknown (before the player is ready). */
    long getDuration();
}
