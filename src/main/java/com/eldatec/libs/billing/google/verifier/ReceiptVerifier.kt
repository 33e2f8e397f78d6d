/*
 * verifyReceipt turns a purchase into a JSON body and hands it to run, which starts a
 * ValidateReceiptTask and keeps it in pending. When a task asks for another try, its callback
 * schedules run again on the single scheduler thread, with the same body, sync object and
 * RetryHandler. stopVerifier ends it all: it sets stopped, shuts down the scheduler, and marks and
 * cancels each pending task. The wrapping listener records accepted purchases in verified before
 * the caller hears of them.
 */
package com.eldatec.libs.billing.google.verifier

import com.eldatec.libs.billing.CustomPlayerIdProvider
import com.eldatec.libs.billing.PayloadBuilder
import com.eldatec.libs.billing.google.PurchaseCompat
import com.eldatec.libs.billing.google.RetryHandler
import com.eldatec.libs.core.Logger
import org.json.JSONObject
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors

/**
 * Sends purchase receipts to the receipt server at serverAddress, one [ValidateReceiptTask] a try,
 * retrying with a growing wait while the server asks to keep trying. Purchases the server accepts
 * are kept in [verifiedPurchases].
 */
class ReceiptVerifier(
    private val server: ReceiptVerifierServer,
    private val serverAddress: String,
    private val publicKey: String
) {

    interface ReceiptValidatorListener {
        fun onValidReceipt(purchase: PurchaseCompat)
        fun onInvalidReceipt(purchase: PurchaseCompat)
        fun onException(e: Exception)
    }

    /**
     * Accepted purchases, kept until removeAllSubscriptions drops the subscriptions among them.
     */
    private val verified = CopyOnWriteArrayList<PurchaseCompat>()
    val verifiedPurchases: Collection<PurchaseCompat> get() = verified

    /**
     * Read when a body is built, like the player id provider and the ad id, so a change affects
     * only later verifyReceipt calls.
     */
    var payloadBuilder: PayloadBuilder? = null
    private var customPlayerIdProvider: CustomPlayerIdProvider? = null
    private var adId: String? = null

    /**
     * Runs the retry waits; stopVerifier shuts it down for good.
     */
    private val scheduler = Executors.newSingleThreadScheduledExecutor()
    /**
     * Each started task, paired with the SyncData that stopVerifier marks finished.
     */
    private val pending = CopyOnWriteArrayList<Pair<SyncData, ValidateReceiptTask>>()
    @Volatile
    private var stopped = false

    fun setCustomPlayerIdProvider(provider: CustomPlayerIdProvider?) {
        customPlayerIdProvider = provider
    }

    fun setAdId(adId: String?) {
        this.adId = adId
    }

    fun verifyReceipt(purchase: PurchaseCompat, listener: ReceiptValidatorListener) {
        // If building the body throws, the listener gets the exception and nothing is sent.
        val body = try {
            createBody(purchase)
        } catch (e: Exception) {
            listener.onException(e)
            return
        }
        val recordingListener = object : ReceiptValidatorListener {
            override fun onValidReceipt(purchase: PurchaseCompat) {
                verified.add(purchase)
                listener.onValidReceipt(purchase)
            }

            override fun onInvalidReceipt(purchase: PurchaseCompat) = listener.onInvalidReceipt(purchase)

            override fun onException(e: Exception) = listener.onException(e)
        }
        // Each receipt gets its own SyncData and RetryHandler, shared by all of its retries.
        run(body, purchase, SyncData(), recordingListener, RetryHandler(scheduler))
    }

    private fun run(body: JSONObject, purchase: PurchaseCompat, sync: SyncData,
                    listener: ReceiptValidatorListener, retryHandler: RetryHandler) {
        if (stopped) return
        // Entries whose SyncData is finished are pruned on each run, keeping the list to live
        // tasks.
        pending.removeAll { it.first.finished }
        val task = ValidateReceiptTask(server, serverAddress, body, purchase, sync, listener) {
            Logger.log(this, "Receipt check of ${purchase.sku} to be tried again")
            // Checked again here, so a retry that arrives after stopVerifier starts nothing.
            if (!stopped) retryHandler.retry { run(body, purchase, sync, listener, retryHandler) }
        }
        // Registered before execute, so stopVerifier can reach the task even while it runs.
        pending.add(sync to task)
        task.execute()
    }

    /**
     * A missing player id or ad id goes in as JSON null; the payload is a JSON object, empty when
     * there is no builder.
     */
    private fun createBody(purchase: PurchaseCompat): JSONObject = JSONObject()
        .put("sku", purchase.sku)
        .put("token", purchase.token)
        .put("signature", purchase.signature)
        .put("receipt", purchase.originalJson)
        .put("item_type", purchase.itemType)
        .put("package_name", purchase.packageName)
        .put("order_id", purchase.orderId)
        .put("developer_payload", purchase.developerPayload)
        .put("currency", purchase.currencyCode)
        .put("purchase_time", purchase.purchaseTime)
        .put("public_key", publicKey)
        .put("player_id", customPlayerIdProvider?.onCustomPlayerIdRequested() ?: JSONObject.NULL)
        .put("ad_id", adId ?: JSONObject.NULL)
        .put("payload", JSONObject(payloadBuilder?.onPayloadRequested() ?: emptyMap<String, String>()))

    /**
     * Stops every check under way; none of them reports any more.
     */
    fun stopVerifier() {
        // Set first, so any run or retry callback from here on returns at once.
        stopped = true
        scheduler.shutdownNow()
        pending.forEach { (sync, task) ->
            synchronized(sync) { sync.finished = true }
            task.cancel(false)
        }
        pending.clear()
    }

    fun removeAllSubscriptions() {
        // Other purchases remain in verifiedPurchases.
        verified.removeAll { it.isSubscription }
    }
}
