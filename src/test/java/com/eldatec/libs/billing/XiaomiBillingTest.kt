/*
 * Drives a debug Xiaomi billing manager built with one list holding gems and another holding vip,
 * and checks each step through the strings its listener records. A request is canceled by the user
 * until MiPlatformIntegration.deliverNextPurchase() has been called, so the same purchase of gems
 * first cancels and then succeeds, marking a paying user and logging the buy and payment analytics
 * events. An sku in neither list fails. A second consume of the one bought gems reports false.
 * setPayloadBuilder is refused with UnsupportedOperationException.
 */
package com.eldatec.libs.billing

import com.eldatec.libs.billing.xiaomi.MiPlatformIntegration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class XiaomiBillingTest {

    @Test
    fun debugManagerBuysAndConsumesThroughStoredCounts() {
        val activity = newActivity()
        val analytics = RecordingAnalytics()
        val listener = RecordingBillingListener()
        val settings = BillingManagerSettings(activity, newAnalytics(activity, analytics))
        settings.billingListener = listener
        val gems = ProductInfo("gems", "$0.99", "990000", "Gems", "USD")
        val vip = ProductInfo("vip", "$4.99", "4990000", "VIP", "USD")
        val manager = BillingManagerBuilder(settings).withXiaomi("id", "key", listOf(gems), listOf(vip))
            .withDebug(true).build()
        // The start result is reported by build() itself, before any other call.
        assertEquals(listOf("started true"), listener.calls)
        assertTrue(manager.checkIfBillingIsAvailable())
        assertEquals(listOf(gems, vip), manager.getProductsList())

        manager.requestPurchase("gems", activity)
        // Nothing was delivered beforehand, so the flow ends canceled and no purchase is stored.
        assertEquals("purchase gems USER_CANCELED", listener.calls.last())
        assertTrue(manager.getPurchases().isEmpty())

        MiPlatformIntegration.deliverNextPurchase()
        manager.requestPurchase("gems", activity, "shop", null)
        assertEquals("purchase gems SUCCESS", listener.calls.last())
        assertTrue(manager.payingUser)
        assertEquals(listOf("gems"), manager.getPurchases().map { it.sku })
        assertTrue(analytics.names.containsAll(listOf("[TFG_STORE_KIT] IAP_01_BuyProduct",
            "[TFG_STORE_KIT] IAP_02_PaymentOK")))

        manager.requestPurchase("coins", activity)
        assertEquals("purchase coins FAILED", listener.calls.last())

        manager.consumeProduct("gems")
        manager.consumeProduct("gems")
        // One purchase gives a stored count of one, so the first consume succeeds and the second,
        // at zero, reports false; both carry the same fixed order id.
        assertEquals(listOf("consume gems order_id_not_supported_xiaomi true",
            "consume gems order_id_not_supported_xiaomi false"), listener.calls.takeLast(2))
        assertTrue(manager.getPurchases().isEmpty())
        assertNull(manager.getPurchase("gems"))

        val google = runCatching { manager.setPayloadBuilder(PayloadBuilder.EMPTY) }
        assertTrue(google.exceptionOrNull() is UnsupportedOperationException)
    }
}
