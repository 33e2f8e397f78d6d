/*
 * Acknowledges purchases through the BillingClient, reports each outcome to analytics and retries
 * failures through a RetryHandler. On success it resets the retry wait and then calls the caller's
 * callback. On failure it schedules the same acknowledgePurchase call again with the same
 * callback. billingClient must be assigned before the first acknowledgePurchase call.
 */
package com.eldatec.libs.billing.google

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.eldatec.libs.billing.BillingAnalytics
import com.eldatec.libs.core.Logger

internal class PurchaseAcknowledger(
    private val billingAnalytics: BillingAnalytics,
    private val retryHandler: RetryHandler
) {
    /**
     * Assigned from outside after construction; reading it before assignment throws
     * UninitializedPropertyAccessException.
     */
    lateinit var billingClient: BillingClient

    /**
     * Does nothing, and never calls onPurchaseAcknowledged, when the purchase is already
     * acknowledged or its state is not 0.
     */
    fun acknowledgePurchase(purchase: PurchaseCompat, onPurchaseAcknowledged: () -> Unit) {
        // 0 is the purchased state
        if (!purchase.isAcknowledged && purchase.purchaseState == 0) {
            Logger.log(this, "acknowledging purchase ${purchase.sku}")

            val acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.token).build()
            val listener = object : AcknowledgePurchaseResponseListener {
                override fun onAcknowledgePurchaseResponse(billingResult: BillingResult) {
                    if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                        Logger.log(this@PurchaseAcknowledger, "purchase acknowledged: ${purchase.sku}")
                        retryHandler.resetWaitTime()
                        billingAnalytics.onPurchaseAcknowledged(purchase.sku)

                        onPurchaseAcknowledged()
                    } else {
                        billingAnalytics.onPurchaseAcknowledgedFailed(purchase.sku, billingResult.responseCode, billingResult.debugMessage)

                        // The retry re-enters this method, so the acknowledged and state checks
                        // run again on every attempt.
                        retryHandler.retry { acknowledgePurchase(purchase, onPurchaseAcknowledged) }
                    }
                }
            }

            billingClient.acknowledgePurchase(acknowledgePurchaseParams, listener)
        }
    }
}
