/*
 * Turns a batch of purchase updates into analytics events, listener callbacks, recorded purchase
 * info and per-product refund and cancel flags in SharedPreferences. handlePurchasesUpdate
 * branches on the result code. On success, each purchase first gets its cached subscription
 * expiry. isValid then decides whether the purchase is handled now or passed to an asynchronous
 * verifier. Valid purchases go through handlePurchaseState, which reads and writes the two stored
 * flags so that refund and cancel notices fire once per transition. SKUs in validatorSkuWhiteList
 * are handled here only after receiptVerifier already holds them as verified.
 */
package com.eldatec.libs.billing.google

import android.content.SharedPreferences

import com.eldatec.libs.billing.BillingAnalytics
import com.eldatec.libs.billing.BillingListener
import com.eldatec.libs.billing.PurchaseInfo
import com.eldatec.libs.billing.google.verifier.PurchaseVerifier
import com.eldatec.libs.billing.google.verifier.ReceiptVerifier
import com.eldatec.libs.billing.google.verifier.SubscriptionVerifier
import com.eldatec.libs.core.Logger

internal class UpdatePurchaseHandler(
    private val sharedPrefs: SharedPreferences,
    private val billingAnalytics: BillingAnalytics,
    private val billingListener: BillingListener,
    private val subscriptionVerifier: SubscriptionVerifier,
    private val purchaseVerifier: PurchaseVerifier,
    private val validatorSkuWhiteList: List<String>,
    private val receiptVerifier: ReceiptVerifier,
    private val purchasedProductsManager: PurchasedProductsManager,
    private val purchaseAcknowledger: PurchaseAcknowledger
) {

    /**
     * analyticsParams is keyed by SKU. shouldCallExternalListener gates the finished, refund and
     * cancel callbacks, but onPurchaseFinished for a purchased item is sent regardless of it.
     */
    fun handlePurchasesUpdate(
        resultCode: Int,
        purchases: List<PurchaseCompat>,
        shouldCallExternalListener: Boolean,
        analyticsParams : Map<String, Map<String, String>>
    ) {

        Logger.log(this, "handlePurchasesUpdate resultCode: ${BillingResponse.getByCode(resultCode).label}")

        when (resultCode) {
            // 0: OK
            0 -> processOKPurchases(purchases, analyticsParams, shouldCallExternalListener)
            else -> {
                // Any non-zero code is reported as a failed restore, and the purchase list is
                // ignored.
                billingAnalytics.onRestorePurchasesFailed(resultCode, "failed")
                if (shouldCallExternalListener) {
                    billingListener.onPurchasesUpdateFinished(false)
                }
            }
        }
    }

    private fun processOKPurchases(
        purchases: List<PurchaseCompat>,
        analyticsParams : Map<String, Map<String, String>>,
        shouldCallExternalListener: Boolean
    ) {
        billingAnalytics.onRestorePurchasesSucceeded()

        for (purchase in purchases) {
            if (purchase.isSubscription) {
                // The expiry is set before any PurchaseInfo is built, so every copy made below
                // carries it.
                purchase.subscriptionExpireTime =
                    SubscriptionCache.getInstance().getCachedSubscriptionExpirationTime(purchase.sku)
            }
            val params = analyticsParams[purchase.sku] ?: emptyMap()
            if (isValid(purchase, params)) {
                handlePurchaseState(purchase, purchase.sku, shouldCallExternalListener)
                // SKUs outside the list never go through a verifier, so completion analytics and a
                // second addPurchaseInfo happen here. Listed one-time SKUs get these from
                // PurchaseVerifier's callback instead.
                if (!isOnWhiteList(purchase)) {
                    billingAnalytics.onPurchaseFlowCompleted(purchase.sku, purchase.orderId, analyticsParams[purchase.sku] ?: emptyMap())
                    val purchaseInfo = PurchaseInfo(purchase.sku, purchase.orderId, purchase.token, purchase.isSubscription, purchase.subscriptionExpireTime)
                    purchasedProductsManager.addPurchaseInfo(purchaseInfo)
                }
            }
        }

        // Sent once after the whole batch, with true even if some listed purchases were skipped as
        // not yet verified.
        if (shouldCallExternalListener) {
            billingListener.onPurchasesUpdateFinished(true)
        }
    }

    private fun handlePurchaseState(
        purchase: PurchaseCompat,
        productId: String,
        shouldCallExternalListener: Boolean
    ) {

        when (purchase.purchaseState) {
            // purchased
            0 -> {
                val purchaseInfo = PurchaseInfo(productId, purchase.orderId, purchase.token, purchase.isSubscription, purchase.subscriptionExpireTime)
                purchasedProductsManager.addPurchaseInfo(purchaseInfo)
                // Storing false for both flags arms the refund and cancel branches, so a later
                // state 2 or 1 for this product notifies once.
                refund(productId, false)
                cancel(productId, false)
                // onPurchaseFinished is only sent from the acknowledgement callback.
                purchaseAcknowledger.acknowledgePurchase(purchase) {
                    billingListener.onPurchaseFinished(purchaseInfo, BillingListener.PurchaseResult.SUCCESS)
                }
            }
            // refunded
            2 -> {
                if (!isRefunded(productId)) {
                    if (shouldCallExternalListener) {
                        billingListener.onRefundProduct(productId)
                    }
                    // Both flags become true together. A cancel after a refund, or the reverse,
                    // stays silent until a new purchased state resets them.
                    refund(productId, true)
                    cancel(productId, true)
                }
            }
            // canceled
            1 -> {
                if (!isCanceled(productId)) {
                    if (shouldCallExternalListener) {
                        billingListener.onCancelProduct(productId)
                    }
                    refund(productId, true)
                    cancel(productId, true)
                }
            }

        }
    }

    /**
     * Returns true for SKUs outside the list. For a listed SKU, it returns true only if
     * receiptVerifier already holds a purchase with the same id. Otherwise it starts subscription
     * or receipt validation and returns false, so the purchase is skipped this pass. Every pass
     * with an unverified listed purchase starts another validation.
     */
    private fun isValid(
        purchase: PurchaseCompat,
        analyticsParams: Map<String, String>
    ): Boolean {
        if (isOnWhiteList(purchase)) {
            receiptVerifier.verifiedPurchases.forEach { verifiedPurchase ->
                if (verifiedPurchase.id == purchase.id)
                    return true
            }
            if (purchase.isSubscription) {
                subscriptionVerifier.validateSubscription(purchase)
            } else {
                purchaseVerifier.validatePurchase(purchase, analyticsParams)
            }
            return false
        }
        return true
    }

    private fun isOnWhiteList(purchase: PurchaseCompat) =
        validatorSkuWhiteList.contains(purchase.sku)

    /**
     * The key is the product id plus "Refund". apply() writes to disk in the background, but
     * getBoolean sees the new value immediately.
     */
    private fun refund(productId: String, refund: Boolean) {
        val editor = sharedPrefs.edit()
        editor.putBoolean("${productId}Refund", refund)
        editor.apply()
    }

    private fun cancel(productId: String, cancel: Boolean) {
        val editor = sharedPrefs.edit()
        editor.putBoolean("${productId}Cancel", cancel)
        editor.apply()
    }

    private fun isCanceled(productId: String): Boolean {
        // A product with no stored flag reads as canceled, so the cancel branch stays silent until
        // a purchased state has stored false.
        return sharedPrefs.getBoolean("${productId}Cancel", true)
    }

    private fun isRefunded(productId: String): Boolean {
        // The default is true, as in isCanceled, so an unseen product never triggers
        // onRefundProduct.
        return sharedPrefs.getBoolean("${productId}Refund", true)
    }
}
