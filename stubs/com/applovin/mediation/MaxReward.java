package com.applovin.mediation;

/**
 * Stand-in for the AppLovin MAX SDK's reward of a rewarded ad.
 */
public class MaxReward {
    private final String label;
    private final int amount;

    public MaxReward(String label, int amount) {
        this.label = label;
        this.amount = amount;
    }

    @Override
    public String toString() {
        return amount + " " + label;
    }
}
