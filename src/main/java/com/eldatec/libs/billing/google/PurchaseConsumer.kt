/*
 * Schedules consumption of stored purchases: a purchase id is looked up, and a Runnable is
 * returned that sends its token to the billing client, whose response is reported to analytics and
 * the billing listener. A set of scheduled tokens stops one token from being scheduled twice until
 * a response arrives. Success removes the purchase from the manager, while failure re-sends
 * through the retry handler with the same listener. Nothing reaches the billing client until the
 * caller runs the Runnable.
 */
package com.eldatec.libs.billing.google

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ConsumeResponseListener
import com.eldatec.libs.billing.BillingAnalytics
import com.eldatec.libs.billing.BillingListener
import com.eldatec.libs.billing.ConsumeInfo
import com.eldatec.libs.billing.PurchaseInfo
import com.eldatec.libs.core.Logger

class PurchaseConsumer internal constructor(
    private val billingClient: BillingClient,
    private val billingAnalytics: BillingAnalytics,
    private val billingListener: BillingListener,
    private val purchasedProductsManager: PurchasedProductsManager,
    private val retryHandler: RetryHandler
) {

    /**
     * Tokens that are scheduled or in flight; added under the lock in consumeAsync and removed in
     * the response callback.
     */
    private val tokensToBeConsumed: MutableSet<String> = LinkedHashSet()

    /**
     * Returns null when the id is unknown or its token is already scheduled; failure is already
     * reported in both cases, so callers only need to skip null.
     */
    fun getConsumeRunnable(purchaseId: String): Runnable? {
        return when (val purchase = purchasedProductsManager.getPurchase(purchaseId)) {
            null -> {
                billingAnalytics.onConsumeFailed(purchaseId, "Unknown or invalid purchase")
                // Here the first ConsumeInfo field takes the purchase id, where the other calls
                // pass the sku.
                billingListener.onConsumeFinished(ConsumeInfo(purchaseId, "order_id_not_provided"), false)
                null
            }
            else -> {
                consumeAsync(purchase)
            }
        }
    }

    @Synchronized
    private fun consumeAsync(purchase: PurchaseInfo): Runnable? {
        // Check and add run inside one synchronized call, so two requests for the same token
        // cannot both pass.
        if (isAlreadyConsuming(purchase.token, purchase.sku, purchase.orderId)) {
            return null
        }
        tokensToBeConsumed.add(purchase.token)
        retryHandler.resetWaitTime()
        val onConsumeListener = getConsumeListener(purchase)
        return Runnable { consumePurchase(purchase.token, onConsumeListener) }
    }

    private fun getConsumeListener(purchaseInfo: PurchaseInfo): ConsumeResponseListener =
        object : ConsumeResponseListener {
            override fun onConsumeResponse(billingResult: BillingResult, purchaseToken: String) {
                Logger.log(
                    purchaseInfo,
                    "onConsumeResponse resultCode: ${BillingResponse.getByCode(billingResult.responseCode).label}"
                )
                // Removed on every response, failures included, so while a retry waits, a new
                // request for this token is accepted.
                tokensToBeConsumed.remove(purchaseInfo.token)
                val success = billingResult.responseCode == BillingClient.BillingResponseCode.OK
                if (success) {
                    // Only success drops the stored purchase, so after a failure it can still be
                    // found by id.
                    purchasedProductsManager.removePurchaseInfo(purchaseInfo)
                    billingAnalytics.onConsumeSucceeded(purchaseInfo.sku)
                    billingListener.onConsumeFinished(ConsumeInfo(purchaseInfo.sku, purchaseInfo.orderId), success)
                } else {
                    // No attempt limit is applied here; any limit rests with the retry handler.
                    Logger.log(purchaseInfo, "consume failed reason:" + billingResult.debugMessage)
                    // Retry the consumption with this same listener
                    retryHandler.retry { consumePurchase(purchaseInfo.token, this) }
                }
            }
        }

    private fun isAlreadyConsuming(purchaseToken: String, sku: String, orderId: String): Boolean {
        if (tokensToBeConsumed.contains(purchaseToken)) {
            Logger.log(this, "Token was already scheduled to be consumed - skipping...")
            billingAnalytics.onConsumeFailed(sku, "Already scheduled to be consumed")
            billingListener.onConsumeFinished(ConsumeInfo(sku, orderId), false)
            return true
        }
        return false
    }

    private fun consumePurchase(purchaseToken: String, onConsumeListener: ConsumeResponseListener) {
        val params = ConsumeParams.newBuilder()
            .setPurchaseToken(purchaseToken)
            .build()
        billingClient.consumeAsync(params, onConsumeListener)
    }
}
