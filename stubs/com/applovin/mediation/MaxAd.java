package com.applovin.mediation;

/**
 * Stand-in for the AppLovin MAX SDK's ad: what the stand-in network answered for one load.
 */
public class MaxAd {
    private final MaxAdFormat format;
    private final String adUnitId;
    private final String networkName;
    private final double revenue;

    public MaxAd(MaxAdFormat format, String adUnitId, String networkName, double revenue) {
        this.format = format;
        this.adUnitId = adUnitId;
        this.networkName = networkName;
        this.revenue = revenue;
    }

    public MaxAdFormat getFormat() {
        return format;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public String getNetworkName() {
        return networkName;
    }

    public double getRevenue() {
        return revenue;
    }

    /** No placement is set through the stand-in. */
    public String getPlacement() {
        return null;
    }

    @Override
    public String toString() {
        return format.getLabel() + " ad of " + networkName + " (" + adUnitId + ", " + revenue + " USD)";
    }
}
