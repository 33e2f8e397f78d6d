// Stand-in for Google Play Billing's SkuDetails (see BillingClient): one product of the catalogue.
package com.android.billingclient.api;

import java.util.Objects;

public final class SkuDetails {
    private final String sku;
    final String type;
    private final String title;
    private final String price;
    private final long priceAmountMicros;
    private final String priceCurrencyCode;

    SkuDetails(String sku, String type, String title, String price, long priceAmountMicros, String priceCurrencyCode) {
        this.sku = sku;
        this.type = type;
        this.title = title;
        this.price = price;
        this.priceAmountMicros = priceAmountMicros;
        this.priceCurrencyCode = priceCurrencyCode;
    }

    public String getSku() { return sku; }

    public String getTitle() { return title; }

    public String getPrice() { return price; }

    public long getPriceAmountMicros() { return priceAmountMicros; }

    public String getPriceCurrencyCode() { return priceCurrencyCode; }

    @Override
    public boolean equals(Object o) {
        // Equality here uses these six fields; Play Billing's SkuDetails compares its original
        // JSON.
        if (!(o instanceof SkuDetails)) return false;
        SkuDetails s = (SkuDetails) o;
        return sku.equals(s.sku) && type.equals(s.type) && title.equals(s.title) && price.equals(s.price)
                && priceAmountMicros == s.priceAmountMicros && priceCurrencyCode.equals(s.priceCurrencyCode);
    }

    @Override
    public int hashCode() {
        return Objects.hash(sku, type, title, price, priceAmountMicros, priceCurrencyCode);
    }
}
