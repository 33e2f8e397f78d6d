/*
 * Callback contract for billing outcomes. Setup and list refreshes report a success flag,
 * purchases report a PurchaseResult, and consumes, subscription expiry, refunds, cancellations and
 * exceptions each have their own callback.
 */
package com.eldatec.libs.billing

interface BillingListener {
    enum class PurchaseResult {
        SUCCESS,
        SKU_INVALID,
        FAILED,
        PRODUCT_ALREADY_OWNED,
        RECEIPT_INVALID,
        USER_CANCELED
    }

    //Billing start and products loading

    fun onBillingStarted(success: Boolean)
    fun onProductsUpdateFinished(success: Boolean)
    fun onPurchasesUpdateFinished(success: Boolean)

    //Developer facing events

    fun onSubscriptionExpirationUpdated(purchaseInfo: PurchaseInfo)
    fun onPurchaseFinished(purchaseInfo: PurchaseInfo?, result: PurchaseResult)
    fun onConsumeFinished(consumeInfo: ConsumeInfo, success: Boolean)

    fun onRefundProduct(productId: String)
    fun onCancelProduct(productId: String)

    fun onException(e: Exception)
}
