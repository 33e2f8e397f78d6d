// Stand-in for ExoPlayer 2.13's com.google.android.exoplayer2.source.ProgressiveMediaSource (not served here):
// fetches the file and reads its duration from the MP4 movie header ('mvhd'); nothing is decoded.
package com.google.android.exoplayer2.source;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import java.io.IOException;
import java.nio.ByteBuffer;

public final class ProgressiveMediaSource {
    private final DefaultHttpDataSource.Factory dataSourceFactory;
    private final String uri;

    private ProgressiveMediaSource(DefaultHttpDataSource.Factory dataSourceFactory, String uri) {
        this.dataSourceFactory = dataSourceFactory;
        this.uri = uri;
    }

    /** Blocking: reads the media and returns its duration in milliseconds. */
    public long loadDurationMs() throws IOException {
        byte[] b = dataSourceFactory.read(uri);
        for (int i = 4; i + 8 < b.length; i++) {
            if (b[i] == 'm' && b[i + 1] == 'v' && b[i + 2] == 'h' && b[i + 3] == 'd') {
                ByteBuffer box = ByteBuffer.wrap(b, i + 4, b.length - i - 4);
                int version = box.get();
                box.position(box.position() + 3);
                if (version == 1) {
                    box.position(box.position() + 16);
                    long timescale = box.getInt() & 0xffffffffL;
                    return box.getLong() * 1000 / timescale;
                }
                box.position(box.position() + 8);
                long timescale = box.getInt() & 0xffffffffL;
                return (box.getInt() & 0xffffffffL) * 1000 / timescale;
            }
        }
        // Media with no 'mvhd' box fails here, though ExoPlayer also plays containers other than
        // MP4.
        throw new IOException("No movie header in " + uri);
    }

    public static final class Factory {
        private final DefaultHttpDataSource.Factory dataSourceFactory;

        public Factory(DefaultHttpDataSource.Factory dataSourceFactory) {
            this.dataSourceFactory = dataSourceFactory;
        }

        public ProgressiveMediaSource createMediaSource(MediaItem mediaItem) {
            return new ProgressiveMediaSource(dataSourceFactory, mediaItem.uri);
        }
    }
}
