/*
 * Internal contract for a store-specific billing backend: refresh and query products and
 * purchases, consume, check availability, reset subscription expirations, and start purchase or
 * subscription flows on the UI thread.
 */
package com.eldatec.libs.billing

import android.app.Activity
import androidx.annotation.UiThread
import com.eldatec.libs.billing.internal.ConsumeOperation

internal interface IBilling {
    fun updatePurchasesList()
    fun updateProductsList()
    fun getProduct(productId: String): ProductInfo?
    fun getPurchase(productId: String): PurchaseInfo?
    fun consumeProduct(consumeOperation: ConsumeOperation)
    fun getProductsList(): List<ProductInfo>
    fun getPurchases(): List<PurchaseInfo>
    fun checkIfBillingIsAvailable(): Boolean
    fun resetSubscriptionExpirations()
    fun onDestroy()

    /**
     * The long overloads add an optional game location, tracking parameters and, for
     * subscriptions, ids of existing subscriptions to replace.
     */
    @UiThread
    fun requestSubscription(productId: String, activity: Activity, gameLocation: String?, customTrackingParams: Map<String, String>?, idsToReplace: Array<String>?)

    @UiThread
    fun requestSubscription(productId: String, activity: Activity)

    @UiThread
    fun requestPurchase(productId: String, activity: Activity, gameLocation: String?, customTrackingParams: Map<String, String>?)

    @UiThread
    fun requestPurchase(productId: String, activity: Activity)
}
