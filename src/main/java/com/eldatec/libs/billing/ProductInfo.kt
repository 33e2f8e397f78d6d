/*
 * Store product description that can be built from a Play Billing SkuDetails, with the micros
 * price kept as a string.
 */
package com.eldatec.libs.billing

import com.android.billingclient.api.SkuDetails

data class ProductInfo(val sku: String, val price: String, val microsPrice: String,
                       val name: String, val currencyCode: String) {
    internal constructor(skuDetails: SkuDetails) : this(skuDetails.sku, skuDetails.price, skuDetails.priceAmountMicros.toString(), skuDetails.title, skuDetails.priceCurrencyCode)

    /**
     * Joins the fields as name;sku;price;currencyCode;microsPrice, in that order, and does not
     * escape them.
     */
    fun toBuilderString(): String {
        return StringBuilder().apply {
            append(name).append(';')
                    .append(sku).append(';')
                    .append(price).append(';')
                    .append(currencyCode).append(';')
                    .append(microsPrice)
        }.toString()
    }
}
