// Stand-in for Unity Ads 3.7 (com.unity3d.ads.UnityAdsShowOptions).
package com.unity3d.ads;

public class UnityAdsShowOptions {
    private String objectId;

    public String getObjectId() { return objectId; }
    public void setObjectId(String objectId) { this.objectId = objectId; }
}
