/*
 * Fans billing callbacks out to a listener group. Each override forwards its arguments unchanged
 * to every listener in the wrapper. Two of them first set payingUser on the attached manager, so
 * listeners already see the updated flag.
 */
package com.eldatec.libs.billing.utils

import android.content.Context
import com.eldatec.libs.billing.BillingListener
import com.eldatec.libs.billing.BillingManager
import com.eldatec.libs.billing.ConsumeInfo
import com.eldatec.libs.billing.ListenersWrapper
import com.eldatec.libs.billing.PurchaseInfo

/**
 * Hands each billing callback to every listener of the manager. A successful purchase or a
 * verified subscription marks the user as paying.
 */
class BroadcastBillingListener(context: Context, private val listeners: ListenersWrapper) : BillingListener {

    /**
     * Set after construction. While it is null, callbacks are still forwarded but payingUser is
     * left alone.
     */
    var billingManager: BillingManager? = null

    override fun onBillingStarted(success: Boolean) {
        listeners.forEach { it.onBillingStarted(success) }
    }

    override fun onProductsUpdateFinished(success: Boolean) {
        listeners.forEach { it.onProductsUpdateFinished(success) }
    }

    override fun onPurchasesUpdateFinished(success: Boolean) {
        listeners.forEach { it.onPurchasesUpdateFinished(success) }
    }

    override fun onSubscriptionExpirationUpdated(purchaseInfo: PurchaseInfo) {
        // Any expiration update counts as paying, whatever the purchase info holds, and the flag
        // is set before any listener runs.
        billingManager?.payingUser = true
        listeners.forEach { it.onSubscriptionExpirationUpdated(purchaseInfo) }
    }

    override fun onPurchaseFinished(purchaseInfo: PurchaseInfo?, result: BillingListener.PurchaseResult) {
        // Only SUCCESS marks the user as paying. A cancel or failure leaves payingUser as it was
        // and never resets it to false.
        if (result == BillingListener.PurchaseResult.SUCCESS) billingManager?.payingUser = true
        listeners.forEach { it.onPurchaseFinished(purchaseInfo, result) }
    }

    override fun onConsumeFinished(consumeInfo: ConsumeInfo, success: Boolean) {
        listeners.forEach { it.onConsumeFinished(consumeInfo, success) }
    }

    override fun onRefundProduct(productId: String) {
        listeners.forEach { it.onRefundProduct(productId) }
    }

    override fun onCancelProduct(productId: String) {
        listeners.forEach { it.onCancelProduct(productId) }
    }

    override fun onException(e: Exception) {
        listeners.forEach { it.onException(e) }
    }
}
