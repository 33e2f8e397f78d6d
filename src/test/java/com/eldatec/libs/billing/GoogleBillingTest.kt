/*
 * Robolectric tests of the Google billing path of BillingManager, with StandInPlayStore providing
 * products and purchases and ReceiptVerifierStandIn checking receipts. Each test builds a manager
 * through build, which waits for the products to load and for the restore that runs on start. The
 * tests then drive purchases, consumption and restores, and check listener lines, analytics event
 * names and the verifier's request count. Every manager built is tracked so that tearDown can
 * destroy it.
 */
package com.eldatec.libs.billing

import android.app.Activity
import android.content.Context
import com.android.billingclient.api.BillingClient.SkuType
import com.android.billingclient.api.StandInPlayStore
import com.eldatec.libs.analytics.TopazSessionHeaderCreator
import com.eldatec.libs.billing.google.verifier.ReceiptVerifierServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standins.ReceiptVerifierStandIn

@RunWith(RobolectricTestRunner::class)
class GoogleBillingTest {

    private lateinit var activity: Activity
    private lateinit var verifier: ReceiptVerifierStandIn
    private val analytics = RecordingAnalytics()
    private val listener = RecordingBillingListener()
    private val managers = mutableListOf<BillingManager>()

    @Before
    fun setUp() {
        // Two products are set up: gems as in-app and vip as a subscription. Prices are in micros,
        // so 990_000 is $0.99.
        StandInPlayStore.reset()
        StandInPlayStore.addProduct(SkuType.INAPP, "gems", "Gems", "$0.99", 990_000, "USD")
        StandInPlayStore.addProduct(SkuType.SUBS, "vip", "VIP", "$4.99", 4_990_000, "USD")
        activity = newActivity()
        // Started for each test and stopped in tearDown. build passes its address to the manager.
        verifier = ReceiptVerifierStandIn.start()
    }

    @After
    fun tearDown() {
        // Destroys every manager built, including the second one from freeTrialAndPayingUserFlags.
        managers.forEach { it.onDestroy() }
        verifier.stop()
    }

    private fun build(
        whiteList: List<String> = emptyList(),
        server: ReceiptVerifierServer? = null,
        configure: (BillingManagerBuilder) -> Unit = {}
    ): BillingManager {
        val settings = BillingManagerSettings(activity, newAnalytics(activity, analytics))
        settings.billingListener = listener
        // The verifier address is always set. A server, when given, is stored as the
        // receiptVerifier property, and its verify answers are used in place of the address.
        settings.putProperty("receiptVerifierAddress", verifier.address())
        server?.let { settings.putProperty("receiptVerifier", it) }
        // whiteList names the products whose purchases are sent to the verifier. With an empty
        // list no request is made, as deliveredPurchaseIsAcknowledgedAndReported checks.
        val builder = BillingManagerBuilder(settings).withProducts(listOf("gems", "vip")).withGoogle("key", whiteList)
        configure(builder)
        val manager = builder.build()
        managers += manager
        // A manager is ready only after both waits pass: products loaded, and the restore run on
        // start reported to analytics.
        await("products") { "products true" in listener.calls }
        await("purchases on start") { "[TFG_STORE_KIT] IAP_02_RestoreCompleted" in analytics.names }
        return manager
    }

    @Test
    fun buildsManagerAndLoadsProducts() {
        val manager = build()
        assertEquals("started true", listener.calls.first())
        assertTrue(manager.checkIfBillingIsAvailable())
        assertEquals(setOf("gems", "vip"), manager.getProductsList().map { it.sku }.toSet())
        // toBuilderString joins title, sku, price, currency and micros with semicolons.
        assertEquals("Gems;gems;$0.99;USD;990000", manager.getProduct("gems")!!.toBuilderString())
        assertNull(manager.getProduct("coins"))
        assertTrue(manager.getPurchases().isEmpty())
        // getInstance returns the manager just built.
        assertTrue(BillingManager.getInstance() === manager)
    }

    @Test
    fun purchaseFlowEndsUnpaid() {
        val manager = build()
        // A null param value is sent as an empty string, and the buy event also gets currency,
        // productId and source.
        manager.requestPurchase("gems", activity, "shop", mapOf("tier" to null))
        // With no purchase delivered, the flow ends as USER_CANCELED.
        await("flow end") { "purchase gems USER_CANCELED" in listener.calls }
        val buy = analytics.events.first { it.first == "[TFG_STORE_KIT] IAP_01_BuyProduct" }.second
        assertEquals(mapOf("currency" to "USD", "productId" to "gems", "source" to "shop", "tier" to ""), buy)
        assertTrue("[TFG_STORE_KIT] IAP_01_CancelProduct" in analytics.names)

        manager.requestSubscription("vip", activity)
        await("subscription flow end") { "purchase vip USER_CANCELED" in listener.calls }

        // coins was never loaded, so the request fails and IAP_01_ProductNotLoaded is sent.
        manager.requestPurchase("coins", activity)
        await("unknown product") { "purchase coins FAILED" in listener.calls }
        assertTrue("[TFG_STORE_KIT] IAP_01_ProductNotLoaded" in analytics.names)

        assertTrue(manager.getPurchases().isEmpty())
        assertFalse(manager.payingUser)
    }

    @Test
    fun deliveredPurchaseIsAcknowledgedAndReported() {
        val manager = build()
        // Delivered while the manager is running. gems is not whitelisted, so the purchase is
        // acknowledged without asking the verifier.
        StandInPlayStore.deliverPurchase(SkuType.INAPP, "gems")
        await("purchase") { "purchase gems SUCCESS" in listener.calls }
        assertNotNull(manager.getPurchase("gems"))
        assertTrue(analytics.names.containsAll(listOf("[TFG_STORE_KIT] IAP_02_PaymentOK",
            "[TFG_STORE_KIT] IAP_04_PurchaseAcknowledged", "[TFG_STORE_KIT] IAP_04_TransactionFinishedOK_gems")))
        assertEquals(0, verifier.requestCount())
        assertTrue(manager.payingUser)
        // The paying flag also reaches the analytics session header.
        assertEquals("true", TopazSessionHeaderCreator.createHeader()["is_paying_user"])

        // Bought through the subscription flow: a subscription
        manager.requestSubscription("vip", activity)
        // Delivered after requestSubscription, so the purchase is marked as a subscription.
        StandInPlayStore.deliverPurchase(SkuType.SUBS, "vip")
        await("subscription") { "purchase vip SUCCESS" in listener.calls }
        assertTrue(manager.getPurchase("vip")!!.isSubscription)
    }

    @Test
    fun whitelistedPurchaseRefusedByVerifierIsInvalid() {
        val manager = build(whiteList = listOf("gems"))
        StandInPlayStore.deliverPurchase(SkuType.INAPP, "gems")
        // The verifier started in setUp refuses the receipt, so the purchase is dropped and the
        // user stays non-paying.
        await("verdict") { "purchase gems RECEIPT_INVALID" in listener.calls }
        assertEquals(1, verifier.requestCount())
        assertTrue("[TFG_STORE_KIT] IAP_03_ReceiptNotValidated" in analytics.names)
        assertNull(manager.getPurchase("gems"))
        assertFalse(manager.payingUser)
    }

    @Test
    fun serverAnswerWithBadSignatureIsInvalid() {
        val forged = object : ReceiptVerifierServer {
            // Answers SUCCESS, yet the test expects RECEIPT_INVALID and no expiration update, so
            // the manager does not accept the result code alone.
            override fun verify(serverAddress: String, body: JSONObject) = ReceiptVerifierServer.Result(
                ReceiptVerifierServer.ResultCode.SUCCESS, "1700000000", "AAAA", 4_000_000_000, true)
        }
        // Delivered before build, so the manager finds this purchase on start.
        StandInPlayStore.deliverPurchase(SkuType.SUBS, "vip")
        val manager = build(whiteList = listOf("vip"), server = forged)
        await("verdict") { "purchase vip RECEIPT_INVALID" in listener.calls }
        assertFalse("expiration vip" in listener.calls)
        assertNull(manager.getPurchase("vip"))
        assertFalse(manager.payingUser)
        assertFalse(manager.isOnFreeTrial())
    }

    @Test
    fun consumeRemovesPurchaseOnce() {
        val manager = build()
        val purchase = StandInPlayStore.deliverPurchase(SkuType.INAPP, "gems")
        await("purchase") { "purchase gems SUCCESS" in listener.calls }
        manager.consumeProduct("gems")
        // The listener line carries the order id of the consumed purchase.
        await("consume") { "consume gems ${purchase.orderId} true" in listener.calls }
        assertNull(manager.getPurchase("gems"))
        assertTrue("[TFG_STORE_KIT] IAP_05_ConsumeSucceeded" in analytics.names)

        manager.consumeProduct("gems")
        // A second consume finds no purchase and reports failure with order_id_not_provided in
        // place of an order id.
        await("second consume") { "consume gems order_id_not_provided false" in listener.calls }
        assertTrue("[TFG_STORE_KIT] IAP_05_ConsumeFailed" in analytics.names)
    }

    @Test
    fun restoresOwnedPurchases() {
        StandInPlayStore.deliverPurchase(SkuType.INAPP, "gems")
        StandInPlayStore.deliverPurchase(SkuType.SUBS, "vip")
        val manager = build()
        // Owned purchases are acknowledged on start and reported as SUCCESS, but the
        // purchases-finished callback comes only from updatePurchasesList.
        await("acknowledged on start") { "purchase gems SUCCESS" in listener.calls }
        assertFalse("purchases true" in listener.calls)

        manager.updatePurchasesList()
        await("restore") { "purchases true" in listener.calls }
        assertEquals(setOf("gems", "vip"), manager.getPurchases().map { it.sku }.toSet())
        assertTrue(manager.getPurchase("vip")!!.isSubscription)
        assertTrue(analytics.names.containsAll(listOf("[TFG_STORE_KIT] IAP_02_RestoreRequested",
            "[TFG_STORE_KIT] IAP_02_RestoreCompleted")))
    }

    @Test
    fun freeTrialAndPayingUserFlags() {
        // The same preferences file the manager reads, so writes here change its answers.
        val prefs = activity.getSharedPreferences(BillingManager.PREFS_NAME, Context.MODE_PRIVATE)
        val manager = build()
        assertFalse(manager.isOnFreeTrial())
        assertFalse(manager.payingUser)

        // free_trial_key holds an end time in milliseconds. One second in the past means no trial,
        // and one minute ahead means a trial.
        prefs.edit().putStringSet("free_trial_key", setOf((System.currentTimeMillis() - 1000).toString())).commit()
        assertFalse(manager.isOnFreeTrial())
        prefs.edit().putStringSet("free_trial_key", setOf((System.currentTimeMillis() + 60_000).toString())).commit()
        assertTrue(manager.isOnFreeTrial())

        manager.payingUser = true
        // payingUser is kept, so a newly built manager reads true.
        assertTrue(build().payingUser)
    }

    @Test
    fun listenersAndBuilderRules() {
        val manager = build()
        // Once the listener is removed, no purchase line is recorded, yet analytics still receives
        // the cancel event.
        manager.removeListener(listener)
        manager.requestPurchase("gems", activity)
        await("flow end") { "[TFG_STORE_KIT] IAP_01_CancelProduct" in analytics.names }
        assertFalse(listener.calls.any { it.startsWith("purchase") })

        val settings = BillingManagerSettings(activity, newAnalytics(activity, analytics))
        // Building with withAmazon throws IllegalStateException. A new builder over the same
        // settings also throws when withGoogle is called.
        val amazon = runCatching { BillingManagerBuilder(settings).withAmazon().build() }
        assertTrue(amazon.exceptionOrNull() is IllegalStateException)
        val twoStores = runCatching { BillingManagerBuilder(settings).withGoogle("key", emptyList()) }
        assertTrue(twoStores.exceptionOrNull() is IllegalStateException)
    }
}
