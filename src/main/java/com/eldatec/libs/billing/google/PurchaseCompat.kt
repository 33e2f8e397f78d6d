/*
 * Flat copy of a store purchase: fields parsed from its JSON plus the item type and currency code
 * given beside it. Equality compares hash codes, taken from the wrapped Purchase when present,
 * otherwise from the object's identity hash.
 */
package com.eldatec.libs.billing.google

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase

data class PurchaseCompat(
    val signature: String,
    val itemType: String,
    val currencyCode: String,
    val orderId: String,
    val packageName: String,
    val sku: String,
    val purchaseTime: Long,
    val purchaseState: Int,
    val developerPayload: String,
    val isAcknowledged: Boolean,
    val token: String,
    val originalJson: String,
    var subscriptionExpireTime: Long,
    var isFreeTrial: Boolean = false,
    private val originalPurchase: Purchase?
) {

    /**
     * Order id and token joined by a slash, e.g. order "A1" and token "t9" give "A1/t9".
     */
    val id: String get() = "$orderId/$token"

    val isSubscription get() = itemType == BillingClient.SkuType.SUBS

    companion object {
        const val PURCHASED = 0
        const val CANCELED = 1
        const val REFUNDED = 2
    }

    override fun hashCode(): Int {
        return originalPurchase?.hashCode() ?: super.hashCode()
    }

    override fun equals(other: Any?) = hashCode() == other?.hashCode()
}
