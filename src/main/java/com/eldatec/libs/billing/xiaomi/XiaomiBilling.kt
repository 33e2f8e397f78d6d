/*
 * Adapts the Mi platform integration to IBilling, using fixed product lists passed in at
 * construction instead of querying a store. A purchase request passes guards for a running
 * operation and initialization, and signs the user in on the Mi center if needed. It then picks a
 * consumable or non-consumable buy, depending on whether the SKU is in the non-consumable list. In
 * debug mode, per-SKU counts kept in SharedPreferences under PURCHASE_PREFIX keys are raised by
 * finished purchases, lowered by consumes and read by getPurchases.
 */
package com.eldatec.libs.billing.xiaomi

import android.app.Activity
import android.content.Context
import com.eldatec.libs.billing.BillingAnalytics
import com.eldatec.libs.billing.BillingListener
import com.eldatec.libs.billing.ConsumeInfo
import com.eldatec.libs.billing.IBilling
import com.eldatec.libs.billing.ProductInfo
import com.eldatec.libs.billing.PurchaseInfo
import com.eldatec.libs.billing.internal.ConsumeOperation
import com.eldatec.libs.billing.utils.BroadcastBillingListener
import com.eldatec.libs.core.Logger

class XiaomiBilling
    (
    private val miIntegration: MiPlatformIntegration,
    private val consumablesInfos: List<ProductInfo>,
    private val nonConsumablesInfos: List<ProductInfo>,
    private val billingAnalytics: BillingAnalytics,
    private val billingListener: BroadcastBillingListener,
    private val isDebug: Boolean,
    context: Context,
    appKey: String,
    appId: String
) : IBilling {
    companion object {
        /**
         * Fixed order id given to every ConsumeInfo that consumeProduct builds.
         */
        private const val ORDER_ID_NOT_SUPPORTED = "order_id_not_supported_xiaomi"

        private const val BILLING_PREFS = "com.topfreegames.billing"
        /**
         * Public key prefix: the count for SKU "gem" is stored under "xiaomi_debug_purchase::gem".
         */
        const val PURCHASE_PREFIX = "xiaomi_debug_purchase::"
    }

    // Set when a buy is started and cleared only in the purchase listener's callback; while true,
    // new purchases are refused and checkIfBillingIsAvailable returns false.
    private var operationInProgress = false
    private val sharedPreferences = context.getSharedPreferences(
        BILLING_PREFS,
        Context.MODE_PRIVATE
    )

    fun authenticateOnMiCenter() {
        miIntegration.authenticateOnGameCenter(null)
    }

    init {
        try {
            // The context must be an Activity here; only ExceptionInInitializerError is turned
            // into a failed start, and any other exception leaves the constructor.
            miIntegration.init(context as Activity, appId, appKey, isDebug)
            billingListener.onBillingStarted(success = true)
        } catch (_: ExceptionInInitializerError) {
            billingListener.onBillingStarted(success = false)
        }
    }

    override fun checkIfBillingIsAvailable(): Boolean {
        return !operationInProgress && miIntegration.isInitialized()
    }

    override fun requestPurchase(productId: String, activity: Activity) {
        requestPurchase(productId, activity, null, null)
    }

    override fun requestPurchase(
        productId: String,
        activity: Activity,
        gameLocation: String?,
        customTrackingParams: Map<String, String>?
    ) {
        Logger.log(this, "Requesting purchase; productId=$productId")

        // These early exits only report to analytics; the billing listener gets no
        // onPurchaseFinished for them, unlike the unknown-product case below.
        if (operationInProgress) {
            billingAnalytics.onPurchaseFailed_AlreadyProcessing(productId, gameLocation)
            return
        }

        if (!miIntegration.isInitialized()) {
            billingAnalytics.onPurchaseFailed_GeneralIssue(productId, 0, null)
            return
        }

        if (miIntegration.loggedOnMiCenter()) {
            performRequestPurchase(productId, gameLocation, customTrackingParams)
        } else {
            // If sign-in fails, the error code goes to analytics and operationInProgress is never
            // set, so a later request can retry.
            miIntegration.authenticateOnGameCenter(object : MiPlatformIntegration.OnMiAuthenticationFinished {
                override fun onMiAuthenticationFinished(success: Boolean, errorCode: Int) {
                    if (!success) {
                        billingAnalytics.onPurchaseFailed_GeneralIssue(productId, errorCode, null)
                        return
                    }
                    performRequestPurchase(productId, gameLocation, customTrackingParams)
                }
            })
        }
    }

    private fun performRequestPurchase(
        productId: String,
        gameLocation: String?,
        customTrackingParams: Map<String, String>?
    ) {
        var productInfo = getProduct(productId)
        // An unknown SKU is reported to both the listener and analytics before any flag is set or
        // any buy is started.
        if (productInfo == null) {
            val purchaseInfo = PurchaseInfo(productId)
            billingListener.onPurchaseFinished(purchaseInfo, BillingListener.PurchaseResult.FAILED)
            billingAnalytics.onPurchaseFailed_ProductNotFound(productId, null)
        } else {
            // Set before the buy call so a second request arriving before the callback is rejected
            // as already processing.
            operationInProgress = true

            billingAnalytics.onPurchaseInitiated(productId, gameLocation, customTrackingParams)

            val listener =
                MiPurchaseFinishedListener(billingAnalytics, billingListener) { success, miPurchaseInfo ->
                    if (success && isDebug) savePurchasedCount(miPurchaseInfo)
                    // Cleared whatever the outcome; the debug count is only saved for a successful
                    // purchase.
                    operationInProgress = false
                }

            // Any SKU not in nonConsumablesInfos, including a consumable, is bought as a
            // consumable with quantity 1.
            if (isNonConsumable(productId)) {
                miIntegration.buyNonConsumable(productId, listener)
            } else {
                miIntegration.buyConsumable(productId, 1, listener)
            }
        }
    }

    // Adds the reported quantity: with 2 stored for "gem" and a purchase count of 3, the stored
    // value becomes 5.
    private fun savePurchasedCount(miPurchaseInfo: MiPurchaseInfo) {
        // Debug builds keep a local purchase count in SharedPreferences
        val key = PURCHASE_PREFIX + miPurchaseInfo.sku
        val current = sharedPreferences.getInt(key, 0)
        val newAmount = current + miPurchaseInfo.miBuyOfflineInfo.count
        val editor = sharedPreferences.edit()
        editor.putInt(key, newAmount)
        editor.apply()
    }

    override fun consumeProduct(consumeOperation: ConsumeOperation) {
        val consumeInfo = ConsumeInfo(consumeOperation.productId, ORDER_ID_NOT_SUPPORTED)
        val key = PURCHASE_PREFIX + consumeOperation.productId
        var result = false

        val purchaseCount = sharedPreferences.getInt(key, 0)

        // In debug, a consume succeeds only when the stored count is above zero and lowers it by
        // one (5 becomes 4); with 0 stored it reports false and changes nothing.
        if (isDebug && purchaseCount > 0) {
            val newAmount = purchaseCount - 1
            val editor = sharedPreferences.edit()
            editor.putInt(key, newAmount)
            editor.apply()
            result = true
        } else if (!isDebug) {
            result = true
        }

        billingListener.onConsumeFinished(consumeInfo, result)
    }

    override fun onDestroy() { /** no op */
    }

    override fun requestSubscription(productId: String, activity: Activity) { /** no op */
    }

    override fun requestSubscription(
        productId: String,
        activity: Activity,
        gameLocation: String?,
        customTrackingParams: Map<String, String>?,
        idsToReplace: Array<String>?
    ) { /** no op */
    }

    override fun updatePurchasesList() {} // no op

    override fun updateProductsList() {
        Logger.log(this, "Products are stored locally when using Xiaomi services")
        billingListener.onProductsUpdateFinished(true)
    }

    override fun getProductsList(): MutableList<ProductInfo> {
        // Consumables come first in the returned list, followed by non-consumables.
        return (consumablesInfos + nonConsumablesInfos).toMutableList()
    }

    override fun getProduct(productId: String): ProductInfo? {
        Logger.log(this, "Retrieving product; productId=$productId")
        // Linear search over both lists; if a SKU appears in both, the consumable entry is
        // returned.
        val productList = consumablesInfos + nonConsumablesInfos
        for (productInfo in productList) {
            if (productInfo.sku == productId) {
                return productInfo
            }
        }
        return null
    }

    override fun resetSubscriptionExpirations() { /** no op */
    }

    private fun isNonConsumable(productId: String): Boolean {
        for (item in nonConsumablesInfos) {
            if (productId == item.sku) return true
        }
        return false
    }

    // Outside debug mode no purchases are reported. In debug mode a purchase is reported
    // for every product with a positive count stored in SharedPreferences.
    override fun getPurchases(): MutableList<PurchaseInfo> {
        if (!isDebug) {
            return mutableListOf()
        }
        // A SKU with a positive stored count yields one PurchaseInfo, with empty strings for the
        // extra fields, however high the count.
        return getProductsList().mapNotNull { product ->
            val purchaseCount = sharedPreferences.getInt(PURCHASE_PREFIX + product.sku, 0)
            if (purchaseCount > 0) {
                PurchaseInfo(product.sku, "", "")
            } else {
                null
            }
        }.toMutableList()
    }

    override fun getPurchase(productId: String): PurchaseInfo? {
        return null
    }
}
