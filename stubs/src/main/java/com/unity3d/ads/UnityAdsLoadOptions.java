// Stand-in for Unity Ads 3.7 (com.unity3d.ads.UnityAdsLoadOptions).
package com.unity3d.ads;

public class UnityAdsLoadOptions {
    private String objectId;
    private String adMarkup;

    public String getObjectId() { return objectId; }
    public void setObjectId(String objectId) { this.objectId = objectId; }
    public String getAdMarkup() { return adMarkup; }
    public void setAdMarkup(String adMarkup) { this.adMarkup = adMarkup; }
}
