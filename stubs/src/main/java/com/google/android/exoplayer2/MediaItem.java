// Stand-in for ExoPlayer 2.13's com.google.android.exoplayer2.MediaItem (not served here): an item by URI.
package com.google.android.exoplayer2;

public final class MediaItem {
    public final String uri;

    private MediaItem(String uri) {
        this.uri = uri;
    }

    public static MediaItem fromUri(String uri) {
        return new MediaItem(uri);
    }
}
