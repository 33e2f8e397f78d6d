/*
 * Receives the billing client's purchase-flow results and routes them by response code. On OK,
 * each returned purchase is reported to analytics, mapped to PurchaseCompat and passed as a list
 * to UpdatePurchaseHandler. Cancellation, an unavailable item, an already owned item and any other
 * code are reported to analytics and finished on BillingListener with a matching PurchaseResult.
 * Results are attributed through the mutable fields, so those fields must describe the flow that
 * produced the callback.
 */
package com.eldatec.libs.billing.google

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.eldatec.libs.billing.BillingAnalytics
import com.eldatec.libs.billing.BillingListener
import com.eldatec.libs.billing.PurchaseInfo
import com.eldatec.libs.core.Logger

internal class PurchaseUpdatedListener(private val billingAnalytics: BillingAnalytics,
                                       private val billingListener: BillingListener,
                                       private val purchaseHandler: UpdatePurchaseHandler
) : PurchasesUpdatedListener {

    /**
     * The caller sets these before a purchase flow. Every callback is attributed to
     * currentProductId, not to the SKUs in purchases, and each purchase is of currentItemType.
     */
    var currentProductId = ""
    var currentItemType = BillingClient.SkuType.INAPP
    /**
     * This is passed to the mapper for every purchase in an OK result, and it stays empty unless
     * the caller sets it.
     */
    var currencyCode = ""
    /**
     * These parameters are forwarded unchanged to the purchase handler, on OK only.
     */
    var analyticsParams : Map<String, Map<String, String>> = mapOf()

    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?) {
        val resultCode = billingResult.responseCode
        // Built once from currentProductId and used only in the non-OK branches.
        val purchaseInfo = PurchaseInfo(currentProductId)
        Logger.log(this, "onPurchasesUpdated resultCode: ${BillingResponse.getByCode(resultCode).label}")
        when (resultCode) {
            BillingClient.BillingResponseCode.OK -> {
                val purchasesList = mutableListOf<PurchaseCompat>()
                // A null list is treated like an empty one, so the handler is still called with OK
                // and no purchases. Analytics is reported before mapping, so purchases that the
                // mapper drops still count as succeeded.
                purchases?.forEach { purchase ->
                    billingAnalytics.onPurchaseSucceeded(
                            purchase.sku,
                            purchase.orderId,
                            purchase.purchaseTime,
                            "purchased"
                    )

                    PurchaseMapper.mapToDomain(purchase, currencyCode, currentItemType)?.let {
                        purchasesList.add(it)
                    }
                }

                purchaseHandler.handlePurchasesUpdate(resultCode, purchasesList, false, analyticsParams)
            }
            BillingClient.BillingResponseCode.USER_CANCELED -> {
                Logger.log(this, "onPurchasesUpdated() - user cancelled the purchase flow - skipping")
                billingAnalytics.onPurchaseFailed_UserCanceled(currentProductId)
                billingListener.onPurchaseFinished(purchaseInfo, BillingListener.PurchaseResult.USER_CANCELED)
            }
            BillingClient.BillingResponseCode.ITEM_UNAVAILABLE -> {
                Logger.log(this, "onPurchasesUpdated() got unknown resultCode: $resultCode")
                billingAnalytics.onPurchaseFailedItemUnavailable(currentProductId)
                billingListener.onPurchaseFinished(purchaseInfo, BillingListener.PurchaseResult.SKU_INVALID)
            }
            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> {
                billingAnalytics.onPurchaseFailedItemOwned(currentProductId)
                billingListener.onPurchaseFinished(purchaseInfo, BillingListener.PurchaseResult.PRODUCT_ALREADY_OWNED)
            }
            else -> {
                billingAnalytics.onPurchaseFailed_GeneralIssue(currentProductId, resultCode, billingResult.debugMessage)
                billingListener.onPurchaseFinished(purchaseInfo, BillingListener.PurchaseResult.FAILED)
            }
        }
    }
}
