/*
 * One process-wide instance, made by Init and reached through getInstance, holds two JSON maps
 * keyed by sku: expiry times and last verification times. Both are read from preferences once, at
 * construction, and written back together on every change. The verification times are dropped on
 * their own when the host's payload changes, while the expiries survive;
 * resetSubscriptionExpirations drops both.
 */
package com.eldatec.libs.billing.google

import android.content.Context
import android.content.SharedPreferences
import com.eldatec.libs.billing.PayloadBuilder
import com.eldatec.libs.core.Logger
import org.json.JSONObject

/**
 * Keeps, per subscription sku, the expiry the receipt server gave and the time of its last check,
 * in preferences so they outlive the app.
 */
class SubscriptionCache private constructor(context: Context, private val debug: Boolean) {

    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    private val expirations = JSONObject(prefs.getString(KEY_EXPIRATIONS, null) ?: "{}")

    /**
     * sku → time of the last verification, in ms.
     */
    val subscriptionCache = JSONObject(prefs.getString(KEY_VERIFICATIONS, null) ?: "{}")

    /**
     * Zero for a sku that was never cached.
     */
    @Synchronized
    fun getCachedSubscriptionExpirationTime(sku: String): Long = expirations.optLong(sku)

    @Synchronized
    fun cacheSubscriptionExpirationTime(sku: String, expirationTime: Long) {
        expirations.put(sku, expirationTime)
        // apply writes asynchronously; the in-memory maps are the live copy.
        save()
    }

    @Synchronized
    fun updateLastSubscriptionVerificationTimestamp(sku: String) {
        subscriptionCache.put(sku, System.currentTimeMillis())
        save()
    }

    @Synchronized
    fun resetSubscriptionExpirations() {
        clear(expirations)
        clear(subscriptionCache)
        save()
    }

    /**
     * When the payload differs from the one of the last call, the verification times are dropped,
     * so every subscription is checked again, and true is returned.
     */
    @Synchronized
    fun resetSubscriptionCacheIfNecessary(payloadBuilder: PayloadBuilder?): Boolean {
        // The payload map is turned into JSON text for comparison, and a missing builder or a null
        // payload counts as "". With no payload ever given, the first call compares "" with the
        // default "" and returns false.
        val payload = payloadBuilder?.onPayloadRequested()?.let { JSONObject(it).toString() } ?: ""
        if (payload == prefs.getString(KEY_PAYLOAD, "")) return false
        clear(subscriptionCache)
        // The new payload is stored on its own key, and save then writes the emptied verification
        // times; expirations stay as they were.
        prefs.edit().putString(KEY_PAYLOAD, payload).apply()
        save()
        return true
    }

    private fun clear(json: JSONObject) {
        // Keys are copied to a list first, so the removals don't touch the key set being walked.
        json.keys().asSequence().toList().forEach { json.remove(it) }
    }

    private fun save() {
        if (debug) Logger.log(this, "expirations: %s, verifications: %s", expirations, subscriptionCache)
        prefs.edit()
            .putString(KEY_EXPIRATIONS, expirations.toString())
            .putString(KEY_VERIFICATIONS, subscriptionCache.toString())
            .apply()
    }

    companion object {
        private const val PREFS_NAME = "bm_subscriptions"
        private const val KEY_EXPIRATIONS = "expirations"
        private const val KEY_VERIFICATIONS = "verifications"
        private const val KEY_PAYLOAD = "payload"

        /**
         * Null until Init and after destroy; getInstance throws in between.
         */
        private var instance: SubscriptionCache? = null

        @JvmStatic
        @Synchronized
        fun Init(context: Context, debug: Boolean) {
            // The application context is kept when there is one, so the long-lived instance holds
            // no activity. Calling Init again replaces the instance and rereads the preferences.
            instance = SubscriptionCache(context.applicationContext ?: context, debug)
        }

        @JvmStatic
        @Synchronized
        fun destroy() {
            instance = null
        }

        @JvmStatic
        @Synchronized
        fun getInstance(): SubscriptionCache =
            instance ?: throw IllegalStateException("SubscriptionCache.Init was not called")
    }
}
