/*
 * Wraps a Play Billing client behind IBilling: construction sets up the subscription cache and
 * connects, and each successful connection runs a setup runnable that reports availability,
 * reloads product details and replays owned purchases through the purchase handler. Product
 * details come from two chained async queries, subscriptions then in-app, merged into
 * currentProducts, which purchase and subscription requests consult before launching a billing
 * flow. Requests store per-product analytics params in one shared map that is also assigned to
 * purchaseUpdated and handed to each PurchaseQuery. Purchase queries and consume runnables go
 * through executeServiceRequest, which runs them on a single-thread executor and reconnects first
 * when the client is not ready.
 */
package com.eldatec.libs.billing.google

import android.app.Activity
import android.content.Context

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.SkuDetailsResponseListener
import com.eldatec.libs.billing.BillingAnalytics
import com.eldatec.libs.billing.BillingListener
import com.eldatec.libs.billing.CustomPlayerIdProvider
import com.eldatec.libs.billing.IBilling
import com.eldatec.libs.billing.PayloadBuilder
import com.eldatec.libs.billing.ProductInfo
import com.eldatec.libs.billing.PurchaseInfo
import com.eldatec.libs.billing.google.verifier.ReceiptVerifier
import com.eldatec.libs.billing.google.verifier.SubscriptionVerifier
import com.eldatec.libs.billing.internal.ConsumeOperation
import com.eldatec.libs.core.Logger

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Construction has side effects: the init block starts the billing connection at once, so the
 * setup runnable can run before the caller has set a payload builder, player id provider or ad id.
 */
class GoogleBilling internal constructor(
        private val billingClient: BillingClient,
        private val productIds: List<String>,
        private val billingAnalytics: BillingAnalytics,
        private val billingListener: BillingListener,
        private val purchaseUpdated: PurchaseUpdatedListener,
        private val purchaseHandler: UpdatePurchaseHandler,
        private val subscriptionVerifier: SubscriptionVerifier,
        private val validator: ReceiptVerifier,
        private val purchaseConsumer: PurchaseConsumer,
        private val purchasedProductsManager: PurchasedProductsManager,
        private val retryHandler: RetryHandler,
        private val debug: Boolean,
        context: Context
) : IBilling {

    /**
     * One thread means the setup runnable, purchase queries and consume runnables run one at a
     * time, in the order they were submitted.
     */
    internal val executor: ExecutorService = Executors.newSingleThreadExecutor()

    /**
     * Replaced by an empty set at the start of every product refresh and grown by addProducts.
     * Until the query responses arrive, getProduct returns null, so purchase requests made in that
     * window fail as product-not-found.
     */
    private var currentProducts: Set<SkuDetails> = emptySet()
    /**
     * Keyed by product id; a later request for the same id overwrites its params. The same map
     * object is assigned to purchaseUpdated.analyticsParams and passed to every PurchaseQuery.
     */
    private val analyticsParamsByProductId = mutableMapOf<String, Map<String, String>>()
    /**
     * Read when queryPurchases builds a PurchaseQuery, so a query issued before any product
     * details arrive receives the initial value.
     */
    private var currencyCode = ""

    /**
     * Runs on the executor after a successful connection. The purchase query it starts passes
     * false as the handler's third argument.
     */
    private val setupListener by lazy {
        object : Runnable {
            override fun run() {
                billingListener.onBillingStarted(checkIfBillingIsAvailable())
                if (checkIfBillingIsAvailable()) {
                    startProductsListUpdate()
                    queryPurchases(object : OnQueryPurchasesListener {
                        override fun onPurchasesUpdate(resultCode: Int, purchases: List<PurchaseCompat>, analyticsParams: Map<String, Map<String, String>>) {
                            purchaseHandler.handlePurchasesUpdate(resultCode, purchases, false, analyticsParams)
                        }
                    })
                }
            }
        }
    }

    /**
     * Used only by updatePurchasesList. It differs from the setup and consume listeners only in
     * passing true as the handler's third argument.
     */
    private val defaultQueryListener by lazy {
        object : OnQueryPurchasesListener {
            override fun onPurchasesUpdate(resultCode: Int, purchases: List<PurchaseCompat>, analyticsParams: Map<String, Map<String, String>>) {
                purchaseHandler.handlePurchasesUpdate(resultCode, purchases, true, analyticsParams)
            }
        }
    }

    /**
     * The cache is initialized before connecting, so it exists before any connection callback can
     * run the setup runnable.
     */
    init {
        SubscriptionCache.Init(context, debug)
        startServiceConnection(setupListener)
    }

    /**
     * Keeps purchaseUpdated's currency in step with this object's currency.
     */
    private fun setCurrencyCode(value: String) {
        this.currencyCode = value
        purchaseUpdated.currencyCode = this.currencyCode
    }

    /**
     * A disconnect or a non-OK setup schedules the same call again with the same runnable. Because
     * of this, a reconnect after a later disconnect runs executeOnSuccess (usually the setup
     * runnable) a second time.
     */
    private fun startServiceConnection(executeOnSuccess: Runnable) {

        billingClient.startConnection(object : BillingClientStateListener {

            override fun onBillingServiceDisconnected() {
                retryHandler.retry { startServiceConnection(executeOnSuccess) }
            }

            override fun onBillingSetupFinished(billingResult: BillingResult) {

                val resultCode = billingResult.responseCode
                val responseCode = BillingResponse.getByCode(resultCode)
                Logger.log(this@GoogleBilling, "onBillingSetupFinished resultCode: ${responseCode.label}")

                // Only OK resets the retry backoff; the runnable is queued on the executor rather
                // than run on the callback thread.
                if (resultCode == BillingClient.BillingResponseCode.OK) {

                    retryHandler.resetWaitTime()
                    executor.execute(executeOnSuccess)
                } else {
                    retryHandler.retry { startServiceConnection(executeOnSuccess) }
                }
            }
        })
    }

    /**
     * Synchronized so that concurrent teardown calls do not overlap.
     */
    @Synchronized
    override fun onDestroy() {

        validator.stopVerifier()
        SubscriptionCache.destroy()
    }

    override fun checkIfBillingIsAvailable(): Boolean {

        return billingClient.isReady
    }

    /**
     * Delegates with no game location and empty tracking params.
     */
    override fun requestPurchase(productId: String, activity: Activity) {
        requestPurchase(productId, activity, null, mapOf())
    }

    /**
     * Initiation analytics and the stored params are recorded even when the product turns out to
     * be unknown. The current product and INAPP type are set on purchaseUpdated only once the
     * product is known.
     */
    override fun requestPurchase(productId: String, activity: Activity, gameLocation: String?, customTrackingParams: Map<String, String>?) {

        Logger.log(this, "Requesting purchase; productId=$productId")

        billingAnalytics.onPurchaseInitiated(productId, gameLocation, customTrackingParams)
        analyticsParamsByProductId[productId] = customTrackingParams ?: mapOf()
        purchaseUpdated.analyticsParams = analyticsParamsByProductId

        if (!isProductAvailable(productId)) {
            retryHandler.resetWaitTime()
            sendProductNotFoundEvent(productId, gameLocation)
            return
        }
        purchaseUpdated.currentProductId = productId
        purchaseUpdated.currentItemType = BillingClient.SkuType.INAPP

        launchBillingFlow(productId, activity)
    }

    override fun requestSubscription(productId: String, activity: Activity) {
        requestSubscription(productId, activity, null, mapOf(), null)
    }

    /**
     * Unlike requestPurchase, an unknown product here does not reset the retry wait time.
     */
    override fun requestSubscription(productId: String, activity: Activity, gameLocation: String?, customTrackingParams: Map<String, String>?, idsToReplace: Array<String>?) {

        Logger.log(this, "Requesting subscription; productId=$productId")

        billingAnalytics.onPurchaseInitiated(productId, gameLocation, customTrackingParams)
        analyticsParamsByProductId[productId] = customTrackingParams ?: mapOf()
        purchaseUpdated.analyticsParams = analyticsParamsByProductId
        if (!isProductAvailable(productId)) {
            sendProductNotFoundEvent(productId, gameLocation)
            return
        }
        purchaseUpdated.currentProductId = productId
        purchaseUpdated.currentItemType = BillingClient.SkuType.SUBS
        Logger.log(this, "Google billing launching purchase")
        // A synchronous query on the caller's thread. Only the first id in idsToReplace is
        // matched: with ["monthly","weekly"], only an owned "monthly" subscription becomes the
        // upgrade source.
        val result = billingClient.queryPurchases(BillingClient.SkuType.SUBS)
        val oldSubscriptionToUpgrade = result.purchasesList?.find { purchase ->
            purchase.sku == idsToReplace?.getOrNull(0)
        }?.let { purchase ->
            PurchaseInfo(purchase.sku, purchase.orderId, purchase.purchaseToken)
        }
        launchBillingFlow(productId, activity, oldSubscriptionToUpgrade)
    }

    /**
     * Goes through getProduct, so each availability check also logs a retrieval.
     */
    private fun isProductAvailable(productId: String): Boolean {
        return getProduct(productId) != null
    }


    /**
     * Reports failure with a PurchaseInfo holding only the product id.
     */
    private fun sendProductNotFoundEvent(productId: String, gameLocation: String?) {
        billingAnalytics.onPurchaseFailed_ProductNotFound(productId, gameLocation)
        billingListener.onPurchaseFinished(PurchaseInfo(productId), BillingListener.PurchaseResult.FAILED)
    }

    /**
     * Callers have already checked the sku against currentProducts. With purchaseInfo set, the old
     * sku and its token are added so that the flow replaces that subscription.
     */
    private fun launchBillingFlow(sku: String, activity: Activity, purchaseInfo: PurchaseInfo? = null) {

        val builder = BillingFlowParams.newBuilder()
        val product = currentProducts.find { skuDetails ->
            skuDetails.sku == sku
        }

        product?.let {
            builder.setSkuDetails(it)
        }

        purchaseInfo?.let {
            builder.setOldSku(purchaseInfo.sku, purchaseInfo.token)
        }

        val result = billingClient.launchBillingFlow(activity, builder.build())

        // Only a non-OK launch result is reported here. In that case the listener receives null
        // purchase info, unlike the product-not-found path.
        if (result.responseCode != BillingClient.BillingResponseCode.OK) {
            billingAnalytics.onPurchaseFailed_GeneralIssue(sku, result.responseCode, result.debugMessage)
            billingListener.onPurchaseFinished(null, BillingListener.PurchaseResult.FAILED)
        }
    }

    /**
     * Every purchase returned by the query is passed to startConsumeFlow, whatever the result
     * code. Here the consume analytics event is sent after the consume is started.
     */
    fun consumeAllPurchases() {
        queryPurchases(object : OnQueryPurchasesListener {
            override fun onPurchasesUpdate(resultCode: Int, purchases: List<PurchaseCompat>, analyticsParams: Map<String, Map<String, String>>) {
                purchaseHandler.handlePurchasesUpdate(resultCode, purchases, false, analyticsParams)
                purchases.forEach {
                    startConsumeFlow(it.sku)
                    billingAnalytics.onConsumeRequested(it.sku)
                }

            }
        })
    }

    /**
     * The consume starts from the query callback, so it follows the handler's update for that
     * query even when resultCode is not OK.
     */
    override fun consumeProduct(consumeOperation: ConsumeOperation) {

        val productId = consumeOperation.productId
        billingAnalytics.onConsumeRequested(productId)

        Logger.log(this, "Consuming product; productId=%s", productId)

        queryPurchases(object : OnQueryPurchasesListener {
            override fun onPurchasesUpdate(resultCode: Int, purchases: List<PurchaseCompat>, analyticsParams: Map<String, Map<String, String>>) {
                purchaseHandler.handlePurchasesUpdate(resultCode, purchases, false, analyticsParams)
                startConsumeFlow(productId)
            }
        })
    }

    /**
     * When the consumer returns no runnable for the id, nothing is consumed and nothing is
     * reported.
     */
    private fun startConsumeFlow(productId: String) {
        val runnable = purchaseConsumer.getConsumeRunnable(productId)
        if (runnable != null) {
            executeServiceRequest(runnable)
        }
    }

    /**
     * In debug builds a failure is rethrown wrapped in RuntimeException; otherwise it is only
     * logged as a warning.
     */
    override fun resetSubscriptionExpirations() {
        try {
            validator.removeAllSubscriptions()
            SubscriptionCache.getInstance().resetSubscriptionExpirations()

        } catch (e: Exception) {
            if (debug) {
                throw RuntimeException(e)
            } else {
                Logger.warn(this, e)
            }
        }

    }

    override fun updateProductsList() {

        Logger.log(this, "Updating product list")

        // Resets the backoff so that a manual refresh does not wait on earlier failures.
        retryHandler.resetWaitTime()
        startProductsListUpdate()
    }

    /**
     * With no product ids the set stays empty and onProductsUpdateFinished is never called. The
     * same id list is queried as SUBS and then as INAPP, and the INAPP query is issued from the
     * SUBS callback even when SUBS failed. A failure in either query schedules the whole refresh
     * again, which clears the products first.
     */
    private fun startProductsListUpdate() {

        currentProducts = emptySet()

        if (productIds.isEmpty()) return

        querySkuDetailsAsync(BillingClient.SkuType.SUBS, productIds, SkuDetailsResponseListener { billingResult, skuDetailsList: List<SkuDetails>? ->

            val resultCode = billingResult.responseCode
            val responseCode: BillingResponse = BillingResponse.getByCode(resultCode)
            Logger.log(this, "onSkuDetailsResponse(SUBS) resultCode: ${responseCode.label}")
            if (resultCode == BillingClient.BillingResponseCode.OK) {
                addProducts(skuDetailsList ?: listOf())
            } else {
                retryHandler.retry { startProductsListUpdate() }
            }

            querySkuDetailsAsync(BillingClient.SkuType.INAPP, productIds, SkuDetailsResponseListener { billingResult, skuDetailsList: List<SkuDetails>? ->

                val inAppResultCode = billingResult.responseCode
                val inAppResponseCode: BillingResponse = BillingResponse.getByCode(inAppResultCode)
                Logger.log(this, "onSkuDetailsResponse(INAPP) resultCode: ${inAppResponseCode.label}")

                if (inAppResultCode == BillingClient.BillingResponseCode.OK) {
                    retryHandler.resetWaitTime()
                    addProducts(skuDetailsList ?: listOf())
                    // Signals completion only after the INAPP response is OK.
                    billingListener.onProductsUpdateFinished(true)
                } else {
                    retryHandler.retry { startProductsListUpdate() }
                }
            })
        })
    }

    /**
     * The Set-plus-list union keeps insertion order, so the currency comes from the first
     * subscription product, or from the first in-app product if no subscriptions came back. For
     * example, if a EUR subscription arrives first, the currency becomes EUR. The analytics
     * currency is set only once, but this object's currency is updated on every call.
     */
    private fun addProducts(productsAvailable: List<SkuDetails>) {

        currentProducts = currentProducts + productsAvailable
        currentProducts.firstOrNull()?.priceCurrencyCode?.let {
            if (!billingAnalytics.isCurrencySet) {
                billingAnalytics.setCurrency(it)
            }
            setCurrencyCode(it)
        }

        Logger.log(this, "Adding " + productsAvailable.size + " products, totalling " + currentProducts.size + " products")
    }

    override fun getProductsList(): List<ProductInfo> {
        // Builds new ProductInfo wrappers on each call, in set order.
        return currentProducts.toList().map { ProductInfo(it) }
    }

    override fun getProduct(productId: String): ProductInfo? {

        Logger.log(this, "Retrieving product; productId=$productId")

        // Linear search; the first product with the matching sku wins.
        val skuDetails = currentProducts.toList().find { it.sku == productId }
        return if (skuDetails != null) {
            ProductInfo(skuDetails)
        } else {
            null
        }
    }

    override fun updatePurchasesList() {
        Logger.log(this, "Updating purchases")

        billingAnalytics.onRestorePurchasesRequested()

        // Results go to the purchase handler asynchronously; nothing is returned here.
        queryPurchases(defaultQueryListener)
    }

    override fun getPurchases(): List<PurchaseInfo> {
        // Returns the manager's stored state without querying the billing client.
        return purchasedProductsManager.getPurchasedProducts()
    }

    override fun getPurchase(productId: String): PurchaseInfo? {
        return purchasedProductsManager.getPurchase(productId)
    }

    /**
     * When the client is not ready, it resets the backoff and reconnects. After connecting, it
     * runs the full setup (availability report, product reload and purchase query) before queuing
     * the request.
     */
    private fun executeServiceRequest(runnable: Runnable) {
        if (checkIfBillingIsAvailable()) {
            executor.execute(runnable)
        } else {
            // If billing service was disconnected, reconnect before running the request
            retryHandler.resetWaitTime()
            startServiceConnection(object : Runnable {
                override fun run() {
                    // Called on the executor thread. The setup's own purchase query is queued on
                    // the executor before the line below queues the request, so that query runs
                    // first.
                    setupListener.run()
                    executor.execute(runnable)
                }

            })
        }
    }

    private fun querySkuDetailsAsync(itemType: String, skuList: List<String>, listener: SkuDetailsResponseListener) {
        // When the client is not ready, it returns without calling the listener, so neither retry
        // nor completion follows.
        if (!checkIfBillingIsAvailable()) return

        val skuDetailsParams = SkuDetailsParams.newBuilder()
                .setSkusList(skuList)
                .setType(itemType)
                .build()
        billingClient.querySkuDetailsAsync(skuDetailsParams, listener)
    }

    private fun queryPurchases(listener: OnQueryPurchasesListener) {
        // Each query gets a new RetryHandler on its own one-thread scheduled pool, along with the
        // currency code as it stands at this moment.
        executeServiceRequest(PurchaseQuery(billingClient,
                billingAnalytics,
                listener,
                currencyCode,
                RetryHandler(Executors.newScheduledThreadPool(1)),
                purchasedProductsManager,
                analyticsParamsByProductId))
    }

    /**
     * Sets the same builder on both verifiers; null is passed through as-is.
     */
    fun setPayloadBuilder(payloadBuilder: PayloadBuilder?) {
        validator.payloadBuilder = (payloadBuilder)
        subscriptionVerifier.payloadBuilder = (payloadBuilder)
    }


    /**
     * Only the receipt verifier receives the provider.
     */
    fun setCustomPlayerIdProvider(customPlayerIdProvider: CustomPlayerIdProvider?) {
        validator.setCustomPlayerIdProvider(customPlayerIdProvider)
    }

    /**
     * Forwarded to the receipt verifier only.
     */
    fun setAdId(adId: String?) {
        validator.setAdId(adId)
    }

}
