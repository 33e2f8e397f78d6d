/*
 * Reloads the user's owned purchases from the billing client when run as a Runnable. It queries
 * in-app purchases, then subscriptions when the feature is supported, maps them to PurchaseCompat
 * and hands the combined list to the listener with OK. Any non-OK query result ends the pass, is
 * reported to analytics and schedules another full pass through RetryHandler. The backoff of
 * RetryHandler is reset on each fresh run and after a successful pass.
 */
package com.eldatec.libs.billing.google

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.eldatec.libs.billing.BillingAnalytics
import com.eldatec.libs.core.Logger

internal class PurchaseQuery (private val billingClient: BillingClient,
                              private val billingAnalytics: BillingAnalytics,
                              private val listener: OnQueryPurchasesListener,
                              private val currencyCode: String,
                              private val retryHandler: RetryHandler,
                              private val purchasedProductsManager: PurchasedProductsManager,
                              private val analyticsParams: Map<String, Map<String, String>>
) : Runnable {

    /**
     * A fresh run restarts the backoff at its initial wait, while retries call queryPurchases
     * directly and so keep the growing wait.
     */
    override fun run() {
        retryHandler.resetWaitTime()
        queryPurchases()
    }

    /**
     * Synchronized, so a scheduled retry and a new run on this instance cannot query and clear the
     * shared purchase store at the same time.
     */
    @Synchronized
    private fun queryPurchases() {
        try {
            // If this throws, subscriptions are not queried, and the retry repeats both types.
            val inAppPurchases = requestByType(BillingClient.SkuType.INAPP)
            var subscriptions = listOf<PurchaseCompat>()
            if (areSubscriptionsSupported()) {
                subscriptions = requestByType(BillingClient.SkuType.SUBS)
            }
            // Stored purchases are cleared only after both queries succeeded, so a failed pass
            // leaves them as they were, and they are cleared before the listener receives the new
            // list.
            cleanUp()
            Logger.warn(this, "Query inventory was successful.")
            listener.onPurchasesUpdate(BillingClient.BillingResponseCode.OK,
                    inAppPurchases + subscriptions, analyticsParams)
        } catch (e: PurchaseQueryFailedException) {
            Logger.warn(this, e.message)
            billingAnalytics.onRestorePurchasesFailed(e.responseCode, e.message)
            retryHandler.retry { this.queryPurchases() }
        }
    }

    private fun requestByType(type: String): List<PurchaseCompat> {
        val start = System.currentTimeMillis()
        val result = billingClient.queryPurchases(type)
        val purchases = getPurchasesList(result)
        val stop = System.currentTimeMillis()
        Logger.log(this, "Querying $type elapsed time: ${stop - start} ms")
        Logger.log(this, "Querying $type result code: ${BillingResponse.getByCode(result.responseCode).label} res: ${purchases.size}")
        // The count above is logged even on failure, and a non-OK code becomes an exception that
        // queryPurchases turns into a retry.
        if (result.responseCode != BillingClient.BillingResponseCode.OK) {
            throw PurchaseQueryFailedException(type, result.responseCode)
        } else {
            val purchasesList = mutableListOf<PurchaseCompat>()
            purchases.forEach { purchase ->
                PurchaseMapper.mapToDomain(purchase, currencyCode, type)?.let {
                    purchasesList.add(it)
                }
            }
            return purchasesList
        }
    }

    private fun cleanUp() {
        retryHandler.resetWaitTime()
        purchasedProductsManager.clearPurchases()
    }

    private fun areSubscriptionsSupported(): Boolean {
        val resultCode = billingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS)
                .responseCode
        Logger.log(this, "areSubscriptionsSupported resultCode: ${BillingResponse.getByCode(resultCode).label}")
        return resultCode == BillingClient.BillingResponseCode.OK
    }

    private fun getPurchasesList(purchasesResult: Purchase.PurchasesResult): List<Purchase> {
        // A null list is reported as a restore failure but still returned as empty, so with an OK
        // code the query counts as a success with no purchases.
        if (purchasesResult.purchasesList == null) {
            billingAnalytics.onRestorePurchasesFailed(purchasesResult.responseCode,
                    "PurchasesResult.getPurchasesList null response!")
        }
        return purchasesResult.purchasesList ?: listOf()
    }

    private inner class PurchaseQueryFailedException(queryType: String, val responseCode: Int) :
            Exception("Failed to query $queryType code:${BillingResponse.getByCode(responseCode).label}")
}
