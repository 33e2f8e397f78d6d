/*
 * Runs receipt verification for a one-time purchase and turns the outcome into listener and
 * analytics calls. validatePurchase hands receiptVerifier an anonymous listener, and all results
 * arrive through its callbacks. Only a valid receipt records the purchase with
 * purchasedProductsManager and acknowledges it. Invalid receipts and exceptions are only reported.
 */
package com.eldatec.libs.billing.google.verifier

import com.eldatec.libs.billing.BillingAnalytics
import com.eldatec.libs.billing.BillingListener
import com.eldatec.libs.billing.PurchaseInfo
import com.eldatec.libs.billing.google.PurchaseAcknowledger
import com.eldatec.libs.billing.google.PurchaseCompat
import com.eldatec.libs.billing.google.PurchasedProductsManager

internal class PurchaseVerifier(
        private val receiptVerifier: ReceiptVerifier,
        private val billingListener: BillingListener,
        private val billingAnalytics: BillingAnalytics,
        private val purchasedProductsManager: PurchasedProductsManager,
        private val purchaseAcknowledger: PurchaseAcknowledger
) {

    /**
     * analyticsParams is forwarded unchanged to the completion event in the valid-receipt branch.
     */
    fun validatePurchase(
            purchase: PurchaseCompat,
            analyticsParams: Map<String, String>
    ) {
        receiptVerifier.verifyReceipt(purchase, object : ReceiptVerifier.ReceiptValidatorListener {
            // Uses the purchase passed back by the verifier, not the argument of validatePurchase.
            // The order is: record, log validation and completion, then acknowledge. SUCCESS is
            // only sent from the acknowledgement callback.
            override fun onValidReceipt(purchase: PurchaseCompat) {

                val purchaseInfo = PurchaseInfo(purchase.sku, purchase.orderId, purchase.token, purchase.isSubscription, purchase.subscriptionExpireTime)
                purchasedProductsManager.addPurchaseInfo(purchaseInfo)
                billingAnalytics.onReceiptValidationSucceeded(purchase.sku, purchase.orderId)
                billingAnalytics.onPurchaseFlowCompleted(purchase.sku, purchase.orderId, analyticsParams)
                purchaseAcknowledger.acknowledgePurchase(purchase) {
                    billingListener.onPurchaseFinished(purchaseInfo, BillingListener.PurchaseResult.SUCCESS)
                }
            }

            // No purchase info is recorded and nothing is acknowledged. The listener gets
            // RECEIPT_INVALID.
            override fun onInvalidReceipt(purchase: PurchaseCompat) {
                val purchaseInfo = PurchaseInfo(purchase.sku, purchase.orderId, purchase.token, purchase.isSubscription, purchase.subscriptionExpireTime)
                billingAnalytics.onReceiptValidationDenied(purchase.sku, purchase.orderId)
                billingListener.onPurchaseFinished(purchaseInfo, BillingListener.PurchaseResult.RECEIPT_INVALID)
            }

            // Only the exception message reaches analytics. The full exception goes to the
            // listener, with no purchase attached.
            override fun onException(e: Exception) {
                billingAnalytics.onReceiptValidationFailed(e.message)
                billingListener.onException(e)
            }
        })
    }
}
