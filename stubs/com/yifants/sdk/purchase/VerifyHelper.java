package com.yifants.sdk.purchase;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * Stand-in for the purchase-verification SDK (a billing service that can't be had here). It
 * answers on the main thread, and answers unpaid (onVerifyError) unless a test's own call has set
 * it to verify.
 */
public class VerifyHelper {
    public interface VerifyPurchaseListener {
        void onVerifyFinish(GooglePurchase purchase);

        void onVerifyError(int code, GooglePurchase purchase);
    }

    public static final int ERROR_NOT_PAID = 1;

    private static final VerifyHelper INSTANCE = new VerifyHelper();
    private static volatile boolean verifies;

    private VerifyPurchaseListener listener;

    public static VerifyHelper getInstance() {
        return INSTANCE;
    }

    /** For a test's own call only. */
    public static void setVerifiesForTest(boolean verify) {
        verifies = verify;
    }

    public void init(Context context) {
        if (GIAPConfig.debugAble) {
            Log.d("VerifyHelper", "init " + context.getPackageName() + ", max verify time "
                    + GIAPConfig.maxVerifyTime + " s");
        }
    }

    public void setOnVerifyPurchaseListener(VerifyPurchaseListener listener) {
        this.listener = listener;
    }

    public void verifyPurchase(String itemType, String sku, String price, long priceAmountMicros,
                               String currency, String orderId, String token, long purchaseTime,
                               String json) {
        GooglePurchase purchase = new GooglePurchase();
        VerifyPurchaseListener answerTo = listener;
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (verifies) {
                answerTo.onVerifyFinish(purchase);
            } else {
                answerTo.onVerifyError(ERROR_NOT_PAID, purchase);
            }
        }, 500);
    }
}
