// Stand-in for ExoPlayer 2.13's com.google.android.exoplayer2.DefaultLoadControl (not served here): the buffer settings are ignored, the stand-in player loads the whole file.
package com.google.android.exoplayer2;

public final class DefaultLoadControl {
    private DefaultLoadControl() {}

    public static final class Builder {
        public Builder setBufferDurationsMs(int minBufferMs, int maxBufferMs, int bufferForPlaybackMs,
                int bufferForPlaybackAfterRebufferMs) {
            return this;
        }

        public DefaultLoadControl build() {
            return new DefaultLoadControl();
        }
    }
}
