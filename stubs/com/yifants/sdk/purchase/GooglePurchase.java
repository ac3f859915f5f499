package com.yifants.sdk.purchase;

/**
 * Stand-in for the purchase-verification SDK's record of one purchase: the project only hands it
 * on.
 */
public class GooglePurchase {
    GooglePurchase() {
    }
}
