// Stand-in for ExoPlayer 2.13's com.google.android.exoplayer2.upstream.DefaultHttpDataSource (not served here):
// its Factory reads a whole resource over HTTP for the stand-in media source.
package com.google.android.exoplayer2.upstream;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public final class DefaultHttpDataSource {
    private DefaultHttpDataSource() {}

    public static final class Factory {
        /** GET of the whole resource; any status other than 2xx throws. */
        public byte[] read(String uri) throws IOException {
            HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
            try {
                int code = connection.getResponseCode();
                if (code / 100 != 2) throw new IOException("Response code: " + code);
                try (InputStream in = connection.getInputStream()) {
                    return in.readAllBytes();
                }
            } finally {
                connection.disconnect();
            }
        }
    }
}
