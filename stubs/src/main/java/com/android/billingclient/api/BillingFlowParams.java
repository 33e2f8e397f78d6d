// Stand-in for Google Play Billing's BillingFlowParams (see BillingClient).
package com.android.billingclient.api;

public final class BillingFlowParams {
    final SkuDetails skuDetails;
    final String oldSku;
    final String oldPurchaseToken;

    private BillingFlowParams(Builder b) {
        skuDetails = b.skuDetails;
        oldSku = b.oldSku;
        oldPurchaseToken = b.oldPurchaseToken;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private SkuDetails skuDetails;
        private String oldSku;
        private String oldPurchaseToken;

        private Builder() {}

        public Builder setSkuDetails(SkuDetails skuDetails) {
            this.skuDetails = skuDetails;
            return this;
        }

        public Builder setOldSku(String oldSku, String purchaseToken) {
            this.oldSku = oldSku;
            this.oldPurchaseToken = purchaseToken;
            return this;
        }

        /**
         * Builds without checking that SkuDetails was set, unlike Play Billing, whose build()
         * throws IllegalArgumentException when it is missing.
         */
        public BillingFlowParams build() {
            return new BillingFlowParams(this);
        }
    }
}
