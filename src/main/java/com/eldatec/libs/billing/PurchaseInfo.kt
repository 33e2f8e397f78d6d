/*
 * Describes one owned purchase or subscription, with subscription fields defaulting to no
 * subscription, zero expiry and no trial.
 */
package com.eldatec.libs.billing

open class PurchaseInfo @JvmOverloads constructor(val sku: String, val orderId: String = "", val token: String = "",
                        val isSubscription: Boolean = false,
                        val subscriptionExpireTime: Long = 0L,
                        val isFreeTrial: Boolean = false) {

    /**
     * Compares only sku, orderId and token, matching hashCode, so expiry and trial flags are
     * ignored; null or non-PurchaseInfo input gives false.
     */
    override fun equals(other: Any?): Boolean {
        val that = other as? PurchaseInfo
        return this.sku == that?.sku
                && this.orderId == that?.orderId
                && this.token == that?.token
    }

    override fun hashCode(): Int {
        var result = sku.hashCode()
        result = 31 * result + orderId.hashCode()
        result = 31 * result + token.hashCode()
        return result
    }
}
