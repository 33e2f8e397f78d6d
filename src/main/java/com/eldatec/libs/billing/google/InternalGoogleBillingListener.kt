/*
 * Wraps a BillingListener so every callback is logged on the calling thread and then delivered to
 * the wrapped listener on the main thread. Each override takes the same two steps: it logs, then
 * posts a lambda to a Handler bound to the main Looper. The wrapped call therefore runs later, in
 * posting order, after this method has returned. Callers may invoke these methods from any thread,
 * but the wrapped listener only receives calls on the main thread.
 */
package com.eldatec.libs.billing.google

import android.os.Handler
import android.os.Looper

import com.eldatec.libs.billing.BillingListener
import com.eldatec.libs.billing.ConsumeInfo
import com.eldatec.libs.billing.PurchaseInfo
import com.eldatec.libs.core.Logger

internal class InternalGoogleBillingListener(private val wrappedListener: BillingListener) : BillingListener {
    /**
     * Tied to the main Looper no matter which thread builds this object, so posted work always
     * runs on the UI thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    override fun onProductsUpdateFinished(success: Boolean) {
        Logger.log(this, "onProductsUpdateFinished; success=$success")
        mainHandler.post { wrappedListener.onProductsUpdateFinished(success) }
    }

    override fun onPurchasesUpdateFinished(success: Boolean) {
        Logger.log(this, "onPurchasesUpdateFinished; success=$success")
        mainHandler.post { wrappedListener.onPurchasesUpdateFinished(success) }
    }

    override fun onBillingStarted(success: Boolean) {
        Logger.log(this, "onBillingStarted; success=$success")
        mainHandler.post { wrappedListener.onBillingStarted(success) }
    }

    override fun onPurchaseFinished(purchaseInfo: PurchaseInfo?, result: BillingListener.PurchaseResult) {
        Logger.log(this, "onPurchaseFinished; result=$result")
        // purchaseInfo may be null and is passed through unchanged; only the result is logged.
        mainHandler.post { wrappedListener.onPurchaseFinished(purchaseInfo, result) }
    }

    override fun onConsumeFinished(consumeInfo: ConsumeInfo, success: Boolean) {
        Logger.log(this, "onConsumeFinished; success=$success")
        mainHandler.post { wrappedListener.onConsumeFinished(consumeInfo, success) }
    }

    override fun onCancelProduct(productId: String) {
        Logger.log(this, "onCancelProduct; success=$productId")
        mainHandler.post { wrappedListener.onCancelProduct(productId) }
    }

    override fun onRefundProduct(productId: String) {
        Logger.log(this, "onRefundProduct;a success=$productId")
        mainHandler.post { wrappedListener.onRefundProduct(productId) }
    }

    override fun onException(e: Exception) {
        // Exceptions are logged as warnings with the throwable attached, then forwarded like the
        // other callbacks.
        Logger.warn(this, "onException", e)
        mainHandler.post { wrappedListener.onException(e) }
    }

    override fun onSubscriptionExpirationUpdated(purchaseInfo: PurchaseInfo) {
        Logger.log(this, "onSubscriptionExpirationUpdated")
        mainHandler.post { wrappedListener.onSubscriptionExpirationUpdated(purchaseInfo) }
    }
}
