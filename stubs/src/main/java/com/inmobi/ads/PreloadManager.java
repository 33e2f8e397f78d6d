// Stand-in for InMobi 9.2 (com.inmobi.ads.PreloadManager).
package com.inmobi.ads;

public interface PreloadManager {
    void preload();
    void load();
}
