package com.yifants.sdk.purchase;

/**
 * Stand-in for the purchase-verification SDK's record of one purchase.
 */
public class GooglePurchase {
    public final String sku;
    public final String orderId;
    public final String token;

    GooglePurchase(String sku, String orderId, String token) {
        this.sku = sku;
        this.orderId = orderId;
        this.token = token;
    }
}
