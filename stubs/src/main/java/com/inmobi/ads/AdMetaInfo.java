// Stand-in for InMobi 9.2 (com.inmobi.ads.AdMetaInfo): the creative and its bid.
package com.inmobi.ads;

import org.json.JSONObject;

public class AdMetaInfo {
    private final String creativeId;
    private final JSONObject bidInfo;

    public AdMetaInfo(String creativeId, JSONObject bidInfo) { this.creativeId = creativeId; this.bidInfo = bidInfo; }
    public String getCreativeID() { return creativeId; }
    public JSONObject getBidInfo() { return bidInfo; }
    public double getBid() { return bidInfo.optDouble("bidValue", 0.0); }
}
