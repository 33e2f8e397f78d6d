// Stand-in for Unity Ads 3.7 (com.unity3d.ads.metadata.MediationMetaData): the mediation name and version.
package com.unity3d.ads.metadata;

import android.content.Context;

public class MediationMetaData extends MetaData {
    public MediationMetaData(Context context) {
        super(context);
        setCategory("mediation");
    }

    public void setName(String name) { set("name", name); }
    public void setVersion(String version) { set("version", version); }
}
