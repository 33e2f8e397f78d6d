/*
 * Decides whether a subscription purchase needs checking again, asks the ReceiptVerifier to check
 * it, and turns the answer into cache updates and listener callbacks. validateSubscription first
 * calls shouldVerifySubscription, which throttles checks using the per-sku last-verification
 * timestamps kept in the SubscriptionCache singleton. A valid receipt records the free-trial
 * state, raises the cached expiry only when the new one is later, stamps the verification time,
 * and acknowledges the purchase before reporting success. An invalid receipt also stamps the time,
 * so the next check is throttled; an exception stamps nothing.
 */
package com.eldatec.libs.billing.google.verifier

import com.eldatec.libs.billing.BillingAnalytics
import com.eldatec.libs.billing.BillingListener
import com.eldatec.libs.billing.PayloadBuilder
import com.eldatec.libs.billing.PurchaseInfo
import com.eldatec.libs.billing.google.FreeTrialHandler
import com.eldatec.libs.billing.google.PurchaseAcknowledger
import com.eldatec.libs.billing.google.PurchaseCompat
import com.eldatec.libs.billing.google.PurchasedProductsManager
import com.eldatec.libs.billing.google.SubscriptionCache
import com.eldatec.libs.core.Logger

import java.util.concurrent.TimeUnit

class SubscriptionVerifier internal constructor(
    private val receiptVerifier: ReceiptVerifier,
    private val billingListener: BillingListener,
    private val billingAnalytics: BillingAnalytics,
    private val purchasedProductsManager: PurchasedProductsManager,
    private val purchaseAcknowledger: PurchaseAcknowledger,
    private val freeTrialHandler: FreeTrialHandler
) {
    /**
     * Passed to resetSubscriptionCacheIfNecessary on every throttle check; the type allows it to
     * stay null.
     */
    var payloadBuilder: PayloadBuilder? = null

    fun validateSubscription(purchase: PurchaseCompat) {
        // When throttled, this returns quietly and no listener callback fires.
        if (!shouldVerifySubscription(purchase.sku, purchase.subscriptionExpireTime)) return

        receiptVerifier.verifyReceipt(purchase, object : ReceiptVerifier.ReceiptValidatorListener {
            override fun onValidReceipt(purchase: PurchaseCompat) {
                val purchaseInfo = PurchaseInfo(
                    purchase.sku,
                    purchase.orderId,
                    purchase.token,
                    purchase.isSubscription,
                    purchase.subscriptionExpireTime,
                    purchase.isFreeTrial
                )

                freeTrialHandler.saveFreeTrial(purchaseInfo)

                val cache = SubscriptionCache.getInstance()
                val purchaseExpirationTime = cache.getCachedSubscriptionExpirationTime(purchase.sku)

                // Only a strictly later expiry updates the cache, the purchased products and the
                // listener. An equal or older expiry skips all three, so checking the same
                // purchase again does not repeat the expiration notification.
                if (purchase.subscriptionExpireTime > purchaseExpirationTime) {
                    cache.cacheSubscriptionExpirationTime(purchase.sku, purchase.subscriptionExpireTime)
                    purchasedProductsManager.addPurchaseInfo(purchaseInfo)

                    billingListener.onSubscriptionExpirationUpdated(purchaseInfo)
                }

                // The timestamp is stamped whether or not the expiry changed, which starts the
                // wait window measured in shouldVerifySubscription.
                cache.updateLastSubscriptionVerificationTimestamp(purchase.sku)
                // SUCCESS is reported only from the acknowledgement callback, so the purchase is
                // acknowledged before the listener hears of it.
                purchaseAcknowledger.acknowledgePurchase(purchase) {
                    billingListener.onPurchaseFinished(purchaseInfo, BillingListener.PurchaseResult.SUCCESS)
                }
            }

            override fun onInvalidReceipt(purchase: PurchaseCompat) {
                SubscriptionCache.getInstance().updateLastSubscriptionVerificationTimestamp(purchase.sku)
                // Unlike the valid path, this PurchaseInfo is built without the free-trial flag.
                val purchaseInfo = PurchaseInfo(
                    purchase.sku,
                    purchase.orderId,
                    purchase.token,
                    purchase.isSubscription,
                    purchase.subscriptionExpireTime
                )
                billingAnalytics.onReceiptValidationDenied(purchase.sku, purchase.orderId)
                billingListener.onPurchaseFinished(purchaseInfo, BillingListener.PurchaseResult.RECEIPT_INVALID)
            }

            // The verification timestamp is left untouched here, so the next validateSubscription
            // call for this sku is not throttled.
            override fun onException(e: Exception) {
                billingAnalytics.onReceiptValidationFailed(e.message)
                billingListener.onException(e)
            }
        })
    }

    /**
     * Example: with an expiry 3 days away the wait is 4 hours, so a check done 5 hours ago gives
     * 5h > 4h and returns true. With an expiry 2 days away or less, including a past expiry, the
     * wait drops to 1 hour.
     */
    private fun shouldVerifySubscription(sku: String, expirationTime: Long): Boolean {
        return try {
            val cache = SubscriptionCache.getInstance()
            // A cache reset clears the history, so verification is forced.
            if (cache.resetSubscriptionCacheIfNecessary(payloadBuilder)) return true
            val timeStamp = cache.subscriptionCache.optLong(sku)
            // optLong gives 0 when the sku has no entry, which means it has never been verified.
            if (timeStamp == 0L) return true
            val now = System.currentTimeMillis()
            val timeDiff = now - timeStamp
            // The margin must be strictly more than 2 days; exactly 2 days falls to the 1-hour
            // wait.
            val wait = if (expirationTime - now > TimeUnit.DAYS.toMillis(2)) {
                TimeUnit.HOURS.toMillis(4)
            } else {
                TimeUnit.HOURS.toMillis(1)
            }
            timeDiff > wait
        } catch (e: Exception) {
            Logger.warn(this, e)
            true
        }
    }
}
