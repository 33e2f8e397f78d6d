// Stand-in for ExoPlayer 2.13's com.google.android.exoplayer2.SimpleExoPlayer (not served here). No decoding or
// picture: prepare() fetches the media source off the main thread and reads its duration, then reports READY (or
// the error) on the main looper; play() runs a clock on the main looper that ends the media after its duration.
package com.google.android.exoplayer2;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SimpleExoPlayer implements Player {
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<EventListener> listeners = new CopyOnWriteArrayList<>();
    private final Runnable end = this::end;
    private ProgressiveMediaSource source;
    private long duration = -1;
    private long position;
    private long playingSince = -1;
    private boolean released;

    private SimpleExoPlayer() {}

    public void setMediaSource(ProgressiveMediaSource mediaSource) {
        source = mediaSource;
    }

    @Override
    public void addListener(EventListener listener) {
        listeners.add(listener);
    }

    @Override
    public void prepare() {
        ProgressiveMediaSource media = source;
        new Thread(() -> {
            try {
                long durationMs = media.loadDurationMs();
                main.post(() -> {
                    if (released) return;
                    duration = durationMs;
                    // ExoPlayer reports STATE_BUFFERING before STATE_READY; this goes straight to
                    // STATE_READY.
                    for (EventListener l : listeners) l.onPlaybackStateChanged(STATE_READY);
                });
            } catch (Exception e) {
                main.post(() -> {
                    if (released) return;
                    ExoPlaybackException error = new ExoPlaybackException(e);
                    for (EventListener l : listeners) l.onPlayerError(error);
                });
            }
        }).start();
    }

    @Override
    public void play() {
        // A call before the player is ready is dropped here, while ExoPlayer keeps play-when-ready
        // and starts on its own once it is ready.
        if (released || duration < 0 || playingSince >= 0 || position >= duration) return;
        playingSince = SystemClock.uptimeMillis();
        main.postDelayed(end, duration - position);
        for (EventListener l : listeners) l.onIsPlayingChanged(true);
    }

    @Override
    public void pause() {
        if (playingSince < 0) return;
        position = getCurrentPosition();
        playingSince = -1;
        main.removeCallbacks(end);
        for (EventListener l : listeners) l.onIsPlayingChanged(false);
    }

    private void end() {
        position = duration;
        playingSince = -1;
        for (EventListener l : listeners) l.onIsPlayingChanged(false);
        for (EventListener l : listeners) l.onPlaybackStateChanged(STATE_ENDED);
    }

    @Override
    public void release() {
        released = true;
        main.removeCallbacks(end);
        listeners.clear();
    }

    @Override
    public long getCurrentPosition() {
        if (playingSince < 0) return position;
        return Math.min(duration, position + SystemClock.uptimeMillis() - playingSince);
    }

    @Override
    public long getDuration() {
        return duration;
    }

    public static final class Builder {
        public Builder(Context context) {}

        public Builder setLoadControl(DefaultLoadControl loadControl) {
            return this;
        }

        public SimpleExoPlayer build() {
            return new SimpleExoPlayer();
        }
    }
}
