// Stand-in for Fyber Marketplace 7.8 (com.fyber.inneractive.sdk.external.InneractiveAdRequest).
package com.fyber.inneractive.sdk.external;

public class InneractiveAdRequest {
    private final String spotId;

    public InneractiveAdRequest(String spotId) { this.spotId = spotId; }
    public String getSpotId() { return spotId; }
}
