/*
 * Plain holder read by BillingManagerFactory: type picks the store, debug and billingListener pass
 * straight through, and the property map carries the rest.
 */
package com.eldatec.libs.billing

import android.content.Context
import com.eldatec.libs.analytics.AnalyticsManager

/**
 * What the host hands to [BillingManagerBuilder]. Store-specific values go in the properties:
 * "productsKey", "publicKey", "skuWhiteList", "receiptVerifier", "customPlayerIdProvider",
 * "appId", "xiaomiConsumables", "xiaomiNonConsumables", and "receiptVerifierAddress", the URL the
 * receipts of whitelisted products are posted to.
 */
class BillingManagerSettings(val context: Context, val analyticsManager: AnalyticsManager) {

    var billingListener: BillingListener? = null
    var type: BillingManagerType = BillingManagerType.NONE
    var debug: Boolean = false

    private val properties = mutableMapOf<String, Any>()

    /**
     * A second put under the same key replaces the first.
     */
    fun <T : Any> putProperty(key: String, value: T) {
        properties[key] = value
    }

    /**
     * The cast is unchecked: a value of another type fails only where the caller uses it as T.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T> getProperty(key: String): T? = properties[key] as T?
}
