// Stand-in for Fyber Marketplace 7.8 (com.fyber.inneractive.sdk.external.InneractiveAdSpotManager).
package com.fyber.inneractive.sdk.external;

public class InneractiveAdSpotManager {
    private static final InneractiveAdSpotManager instance = new InneractiveAdSpotManager();

    public static InneractiveAdSpotManager get() { return instance; }

    public InneractiveAdSpot createSpot() { return new Spot(); }
}
