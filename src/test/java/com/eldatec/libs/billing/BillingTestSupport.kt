/*
 * Shared helpers for the billing tests. Two listeners turn billing and analytics callbacks into
 * recorded entries, two builders create an activity and an analytics manager, and await polls the
 * main looper. The tests assert on the exact text in RecordingBillingListener.calls, so these
 * formats and the expected strings in the tests must change together.
 */
package com.eldatec.libs.billing

import android.app.Activity
import android.os.Looper
import com.eldatec.libs.analytics.AnalyticsListener
import com.eldatec.libs.analytics.AnalyticsManager
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CopyOnWriteArrayList

/** Records every billing callback as a line of text. */
class RecordingBillingListener : BillingListener {
    /**
     * Copy-on-write lists let callbacks append from billing threads while the test thread reads.
     */
    val calls = CopyOnWriteArrayList<String>()
    val purchases = CopyOnWriteArrayList<PurchaseInfo>()

    override fun onBillingStarted(success: Boolean) { calls += "started $success" }
    override fun onProductsUpdateFinished(success: Boolean) { calls += "products $success" }
    override fun onPurchasesUpdateFinished(success: Boolean) { calls += "purchases $success" }
    override fun onSubscriptionExpirationUpdated(purchaseInfo: PurchaseInfo) { calls += "expiration ${purchaseInfo.sku}" }
    override fun onPurchaseFinished(purchaseInfo: PurchaseInfo?, result: BillingListener.PurchaseResult) {
        purchaseInfo?.let { purchases += it }
        // The format is purchase, then the sku, then the result; when no purchase info is given
        // the sku prints as null.
        calls += "purchase ${purchaseInfo?.sku} $result"
    }
    override fun onConsumeFinished(consumeInfo: ConsumeInfo, success: Boolean) {
        // The format is consume, then the sku, the order id and the success flag.
        calls += "consume ${consumeInfo.sku} ${consumeInfo.orderId} $success"
    }
    override fun onRefundProduct(productId: String) { calls += "refund $productId" }
    override fun onCancelProduct(productId: String) { calls += "cancel $productId" }
    override fun onException(e: Exception) { calls += "exception ${e.message}" }
}

/** Records the analytics events sent. */
class RecordingAnalytics : AnalyticsListener() {
    val events = CopyOnWriteArrayList<Pair<String, Map<String, String>>>()
    /**
     * The names are recomputed on every read, in arrival order.
     */
    val names get() = events.map { it.first }
    override fun onEventPosted(name: String, params: Map<String, String>, unique: Boolean) {
        events += name to params
    }
}

fun newActivity(): Activity = Robolectric.buildActivity(Activity::class.java).setup().get()

/**
 * Built with withTopaz(false). The recorder is added as a listener, so every posted event lands in
 * its list.
 */
fun newAnalytics(activity: Activity, recorder: RecordingAnalytics): AnalyticsManager =
    AnalyticsManager.init(activity, "app").withTopaz(false).finishInit().apply { addListener(recorder) }

/** Runs the main looper until cond holds; billing works on its own threads and posts to main. */
fun await(what: String, cond: () -> Boolean) {
    val end = System.currentTimeMillis() + 15_000
    // Idles the main looper on each pass so that posted callbacks run. check throws
    // IllegalStateException once 15 seconds have passed without cond holding.
    while (!cond()) {
        check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
    }
}
