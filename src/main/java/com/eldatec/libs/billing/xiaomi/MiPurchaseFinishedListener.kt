/*
 * Handles the end of one Xiaomi payment in a fixed order. onFinished gets the success flag and the
 * order first, then billing analytics records the outcome, and last the host's onPurchaseFinished
 * gets a PurchaseInfo for the same product code.
 */
package com.eldatec.libs.billing.xiaomi

import com.eldatec.libs.billing.BillingAnalytics
import com.eldatec.libs.billing.BillingListener
import com.eldatec.libs.billing.PurchaseInfo

/**
 * Turns the end of a Xiaomi payment into billing analytics and the host's onPurchaseFinished,
 * after onFinished has run.
 */
class MiPurchaseFinishedListener(
    private val billingAnalytics: BillingAnalytics,
    private val billingListener: BillingListener,
    private val onFinished: (success: Boolean, info: MiPurchaseInfo) -> Unit
) : MiPlatformIntegration.OnPaymentFinished {

    override fun onPaymentFinished(resultCode: Int, order: MiPlatformIntegration.BuyOfflineInfo) {
        val sku = order.productCode
        // Only RESULT_PAID counts as success. The when below splits every other code into a user
        // cancel or a general failure.
        val success = resultCode == MiPlatformIntegration.RESULT_PAID
        onFinished(success, MiPurchaseInfo(sku, order))
        val result = when (resultCode) {
            MiPlatformIntegration.RESULT_PAID -> {
                billingAnalytics.onPurchaseSucceeded(sku, null, System.currentTimeMillis(), "purchased")
                BillingListener.PurchaseResult.SUCCESS
            }
            MiPlatformIntegration.RESULT_CANCELED -> {
                billingAnalytics.onPurchaseFailed_UserCanceled(sku)
                BillingListener.PurchaseResult.USER_CANCELED
            }
            else -> {
                // The raw result code goes to analytics, while the host only sees FAILED.
                billingAnalytics.onPurchaseFailed_GeneralIssue(sku, resultCode, null)
                BillingListener.PurchaseResult.FAILED
            }
        }
        billingListener.onPurchaseFinished(PurchaseInfo(sku), result)
    }
}
