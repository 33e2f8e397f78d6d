// Stand-in for ExoPlayer 2.13's com.google.android.exoplayer2.ExoPlaybackException (not served here).
package com.google.android.exoplayer2;

public final class ExoPlaybackException extends Exception {
    public ExoPlaybackException(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}
