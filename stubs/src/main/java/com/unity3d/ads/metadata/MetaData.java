// Stand-in for Unity Ads 3.7 (com.unity3d.ads.metadata.MetaData): entries set under the category are kept on commit, where get reads
// them back.
package com.unity3d.ads.metadata;

import android.content.Context;
import java.util.HashMap;
import java.util.Map;

public class MetaData {
    private static final Map<String, Object> committed = new HashMap<>();
    private final Map<String, Object> entries = new HashMap<>();
    private String category;

    public MetaData(Context context) {}

    public void setCategory(String category) { this.category = category; }

    public boolean set(String key, Object value) {
        if (key == null || key.isEmpty()) return false;
        entries.put(category == null ? key : category + "." + key, value);
        return true;
    }

    public Object get(String key) {
        synchronized (committed) { return committed.get(key); }
    }

    public void commit() {
        synchronized (committed) { committed.putAll(entries); }
    }
}
