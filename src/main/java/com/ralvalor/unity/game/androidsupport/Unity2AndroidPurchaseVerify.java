/*
 * Turns VerifyHelper's callback-based purchase verification into a status that Unity can poll.
 * init configures the verification library and registers the listener, so it must run before any
 * verification. verifyPurchase marks a verification as running with state 0 and hands the
 * purchase's first SKU and its price details to VerifyHelper. The listener later clears the
 * running flag and sets state 1 on success or 2 on error.
 */
package com.ralvalor.unity.game.androidsupport;

import android.content.Context;
import android.util.Log;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.yifants.sdk.purchase.GIAPConfig;
import com.yifants.sdk.purchase.GooglePurchase;
import com.yifants.sdk.purchase.VerifyHelper;

import java.util.ArrayList;

public class Unity2AndroidPurchaseVerify {

    public boolean isVerifying() {
        return m_isIapVerifying;
    }

    public int getVerifyState() {
        return m_iapVerifyState;
    }

    /**
     * 0 while a verification is pending or none has run, 1 after success, 2 after an error; each
     * verifyPurchase(Purchase, SkuDetails) call resets it to 0.
     */
    private int m_iapVerifyState;
    private boolean m_isIapVerifying;

    public void init(Context context) {
        boolean isDebug = true;
        GIAPConfig.setDebugAble(isDebug);
        GIAPConfig.setMaxVerifyTime(12);
        VerifyHelper.getInstance().init(context);
        VerifyHelper.getInstance().setOnVerifyPurchaseListener(verifyPurchaseListener);
    }

    /**
     * The flag and state are reset before any other work, so a poll right after this call sees a
     * verification in progress. Only the first SKU is sent, always as type inapp.
     */
    public void verifyPurchase(Purchase item, SkuDetails skuDetails) {
        m_iapVerifyState = 0;
        m_isIapVerifying = true;
        try {
            ArrayList<String> strings = item.getSkus();
            if (strings.isEmpty()) {
                Log.e("verifyPurchase", "verifyPurchase no sku");
                return;
            }
            String sku = strings.get(0);
            Log.d("verifyPurchase", "sku is " + sku);
            String json = "Hello";
            VerifyHelper.getInstance().verifyPurchase("inapp", sku,
                    skuDetails.getPrice(),
                    skuDetails.getPriceAmountMicros(),
                    skuDetails.getPriceCurrencyCode(),
                    item.getOrderId(),
                    item.getPurchaseToken(), item.getPurchaseTime(), json);
        } catch (Exception e) {
        }
    }

    /**
     * Passes the fields straight to VerifyHelper without touching the flag or state. The getters
     * therefore do not show this call as running, though the shared listener still records its
     * result.
     */
    public void verifyPurchase(String itemType, String sku, String price,
                               long priceAmountMicros, String currency,
                               String orderId, String token, long purchaseTime, String json) {
        VerifyHelper.getInstance()
                .verifyPurchase(itemType, sku, price, priceAmountMicros, currency,

                        orderId, token,
                        purchaseTime, json);
    }

    /**
     * The error code and the purchase are not kept; only the outcome reaches the state fields.
     */
    VerifyHelper.VerifyPurchaseListener verifyPurchaseListener = new VerifyHelper.VerifyPurchaseListener() {
        @Override
        public void onVerifyFinish(GooglePurchase purchase) {
            verifyFinished(purchase);
        }

        @Override
        public void onVerifyError(int i, GooglePurchase purchase) {
            verifyError(i, purchase);
        }
    };

    private void verifyFinished(GooglePurchase purchase) {
        m_isIapVerifying = false;
        m_iapVerifyState = 1;
    }

    private void verifyError(int errorCode, GooglePurchase purchase) {
        m_isIapVerifying = false;
        m_iapVerifyState = 2;
    }
}
