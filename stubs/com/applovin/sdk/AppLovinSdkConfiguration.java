package com.applovin.sdk;

/**
 * Stand-in for the configuration that the AppLovin MAX SDK hands over when it is initialized.
 */
public class AppLovinSdkConfiguration {
    public enum ConsentFlowUserGeography { GDPR, OTHER }

    private final ConsentFlowUserGeography consentFlowUserGeography;

    AppLovinSdkConfiguration(ConsentFlowUserGeography consentFlowUserGeography) {
        this.consentFlowUserGeography = consentFlowUserGeography;
    }

    public ConsentFlowUserGeography getConsentFlowUserGeography() {
        return consentFlowUserGeography;
    }
}
