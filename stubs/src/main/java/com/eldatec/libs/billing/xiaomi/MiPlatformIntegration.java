// Stand-in for MiPlatformIntegration, the boundary to Xiaomi's game center and payment service.
// Login succeeds; a purchase ends unpaid (canceled) unless a test itself has called
// deliverNextPurchase. Callbacks run at once on the caller's thread.
package com.eldatec.libs.billing.xiaomi;

import android.app.Activity;

public class MiPlatformIntegration {

    public static final int RESULT_PAID = 0;
    public static final int RESULT_CANCELED = 1;

    private static int paidPurchasesToDeliver = 0;

    private boolean initialized = false;
    private boolean loggedOn = false;

    /** Told when a login ends. */
    public interface OnMiAuthenticationFinished {
        void onMiAuthenticationFinished(boolean success, int errorCode);
    }

    /** Told when a payment ends, with the order that was paid for or not. */
    public interface OnPaymentFinished {
        void onPaymentFinished(int resultCode, BuyOfflineInfo order);
    }

    /** One order sent to the payment service. */
    public static final class BuyOfflineInfo {
        private final String productCode;
        private final int count;

        public BuyOfflineInfo(String productCode, int count) {
            this.productCode = productCode;
            this.count = count;
        }

        public String getProductCode() { return productCode; }

        public int getCount() { return count; }
    }

    /** Test call: the next purchase is paid. */
    public static synchronized void deliverNextPurchase() {
        paidPurchasesToDeliver++;
    }

    private static synchronized boolean takePaidPurchase() {
        if (paidPurchasesToDeliver == 0) return false;
        paidPurchasesToDeliver--;
        return true;
    }

    public void init(Activity activity, String appId, String appKey, boolean debug) {
        initialized = true;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public boolean loggedOnMiCenter() {
        return loggedOn;
    }

    public void authenticateOnGameCenter(OnMiAuthenticationFinished listener) {
        loggedOn = initialized;
        if (listener != null) listener.onMiAuthenticationFinished(loggedOn, loggedOn ? 0 : -1);
    }

    public void buyConsumable(String sku, int quantity, OnPaymentFinished listener) {
        pay(new BuyOfflineInfo(sku, quantity), listener);
    }

    public void buyNonConsumable(String sku, OnPaymentFinished listener) {
        pay(new BuyOfflineInfo(sku, 1), listener);
    }

    private void pay(BuyOfflineInfo order, OnPaymentFinished listener) {
        listener.onPaymentFinished(takePaidPurchase() ? RESULT_PAID : RESULT_CANCELED, order);
    }
}
