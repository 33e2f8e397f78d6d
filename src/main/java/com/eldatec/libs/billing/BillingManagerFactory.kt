/*
 * Wires a complete billing stack for one store from BillingManagerSettings. For Google it first
 * builds the shared pieces: preferences, analytics, listener wrapper, purchased-products state,
 * acknowledger and receipt verifier. It then builds the verifiers and the purchase handler on top
 * of them, then the BillingClient whose purchase listener leads into that handler. Only after that
 * does it hand the client to the acknowledger and the consumer. One scheduled thread drives every
 * RetryHandler in the stack.
 */
package com.eldatec.libs.billing

import android.content.Context
import com.android.billingclient.api.BillingClient
import com.eldatec.libs.billing.google.FreeTrialHandler
import com.eldatec.libs.billing.google.GoogleBilling
import com.eldatec.libs.billing.google.InternalGoogleBillingListener
import com.eldatec.libs.billing.google.PurchaseAcknowledger
import com.eldatec.libs.billing.google.PurchaseConsumer
import com.eldatec.libs.billing.google.PurchaseUpdatedListener
import com.eldatec.libs.billing.google.PurchasedProductsManager
import com.eldatec.libs.billing.google.RetryHandler
import com.eldatec.libs.billing.google.UpdatePurchaseHandler
import com.eldatec.libs.billing.google.verifier.PurchaseVerifier
import com.eldatec.libs.billing.google.verifier.ReceiptVerifier
import com.eldatec.libs.billing.google.verifier.ReceiptVerifierServer
import com.eldatec.libs.billing.google.verifier.SubscriptionVerifier
import com.eldatec.libs.billing.utils.BroadcastBillingListener
import com.eldatec.libs.billing.xiaomi.MiPlatformIntegration
import com.eldatec.libs.billing.xiaomi.XiaomiBilling
import java.util.concurrent.Executors

/**
 * Builds the billing of the store the settings name (Google or Xiaomi); null for any other.
 */
internal object BillingManagerFactory {

    /**
     * NONE and AMAZON yield null.
     */
    fun createBillingManager(settings: BillingManagerSettings): IBilling? = when (settings.type) {
        BillingManagerType.GOOGLE -> createGoogleBilling(settings)
        BillingManagerType.XIAOMI -> createXiaomiBilling(settings)
        else -> null
    }

    /**
     * Requires settings.billingListener and the "receiptVerifier" property; if either is missing,
     * a NullPointerException is thrown. The other properties fall back to an empty string, an
     * empty list or null.
     */
    private fun createGoogleBilling(settings: BillingManagerSettings): GoogleBilling {
        val context = settings.context
        // The same preferences also back FreeTrialHandler and UpdatePurchaseHandler.
        val prefs = context.getSharedPreferences(BillingManager.PREFS_NAME, Context.MODE_PRIVATE)
        val analytics = BillingAnalytics(settings.analyticsManager)
        val listener = InternalGoogleBillingListener(settings.billingListener!!)
        // One thread, shared by the three RetryHandler instances below, runs all retries in
        // sequence.
        val scheduler = Executors.newScheduledThreadPool(1)
        val purchasedProducts = PurchasedProductsManager()
        val acknowledger = PurchaseAcknowledger(analytics, RetryHandler(scheduler))
        val receiptVerifier = ReceiptVerifier(
            settings.getProperty<ReceiptVerifierServer>("receiptVerifier")!!,
            settings.getProperty<String>("receiptVerifierAddress") ?: "",
            settings.getProperty<String>("publicKey") ?: ""
        )
        receiptVerifier.setCustomPlayerIdProvider(settings.getProperty<CustomPlayerIdProvider>("customPlayerIdProvider"))
        // Both verifiers share the receipt verifier, listener, analytics, purchased-products state
        // and acknowledger, so a result from either lands in the same place.
        val subscriptionVerifier = SubscriptionVerifier(receiptVerifier, listener, analytics, purchasedProducts,
            acknowledger, FreeTrialHandler(prefs))
        val purchaseVerifier = PurchaseVerifier(receiptVerifier, listener, analytics, purchasedProducts, acknowledger)
        val purchaseHandler = UpdatePurchaseHandler(prefs, analytics, listener, subscriptionVerifier, purchaseVerifier,
            settings.getProperty<List<String>>("skuWhiteList") ?: emptyList(), receiptVerifier, purchasedProducts,
            acknowledger)
        val purchaseUpdated = PurchaseUpdatedListener(analytics, listener, purchaseHandler)
        // The client's listener is purchaseUpdated, which leads to the handler, the verifiers and
        // the acknowledger; pending purchases are enabled on the client.
        val billingClient = BillingClient.newBuilder(context)
            .setListener(purchaseUpdated)
            .enablePendingPurchases()
            .build()
        // The acknowledger was built before the client existed, because the client's listener
        // chain already holds it. It receives the client only here, so no acknowledgement may
        // happen before this line.
        acknowledger.billingClient = billingClient
        val consumer = PurchaseConsumer(billingClient, analytics, listener, purchasedProducts, RetryHandler(scheduler))
        return GoogleBilling(billingClient, settings.getProperty<List<String>>("productsKey") ?: emptyList(),
            analytics, listener, purchaseUpdated, purchaseHandler, subscriptionVerifier, receiptVerifier, consumer,
            purchasedProducts, RetryHandler(scheduler), settings.debug, context)
    }

    /**
     * settings.billingListener must be a non-null BroadcastBillingListener, or the cast throws.
     * Consumables, non-consumables, the public key and the app id default to empty.
     */
    private fun createXiaomiBilling(settings: BillingManagerSettings) = XiaomiBilling(
        MiPlatformIntegration(),
        settings.getProperty<List<ProductInfo>>("xiaomiConsumables") ?: emptyList(),
        settings.getProperty<List<ProductInfo>>("xiaomiNonConsumables") ?: emptyList(),
        BillingAnalytics(settings.analyticsManager),
        settings.billingListener as BroadcastBillingListener,
        settings.debug,
        settings.context,
        settings.getProperty<String>("publicKey") ?: "",
        settings.getProperty<String>("appId") ?: ""
    )
}
