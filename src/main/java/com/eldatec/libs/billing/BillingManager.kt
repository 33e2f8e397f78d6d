/*
 * Facade over the single IBilling implementation given at construction: requests, queries and
 * lifecycle calls are passed straight on. Tracking-parameter maps first have null values replaced
 * by empty strings. Constructing it registers the object as the instance that getInstance returns,
 * so construction must come first or getInstance throws. A paying-user flag lives in private
 * shared preferences and is written back on every assignment, and listeners are held by the
 * ListenersWrapper. Some features depend on the concrete billing type and either do nothing or
 * throw otherwise.
 */
package com.eldatec.libs.billing

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import com.eldatec.libs.billing.google.FreeTrialHandler
import com.eldatec.libs.billing.google.GoogleBilling
import com.eldatec.libs.billing.internal.ConsumeOperation
import com.eldatec.libs.billing.xiaomi.XiaomiBilling
import com.eldatec.libs.core.Logger

class BillingManager internal constructor(
    context: Context,
    private val billing: IBilling,
    payingUser: Boolean?,
    private val listenersWrapper: ListenersWrapper
) {

    companion object {
        const val PREFS_NAME = "bm"
        const val PREF_PAYING_USER = "pu"

        /**
         * Replaced by each new construction, so the most recently built manager is the one
         * returned.
         */
        private var instance: BillingManager? = null

        @JvmStatic
        fun getInstance(): BillingManager {
            return instance ?: throw IllegalStateException("You must init the support manager module before calling this method. Start by calling BillingManager.init(context).")
        }
    }

    private val sharedPrefs: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    /**
     * Lazy, so FreeTrialHandler is created only on the first isOnFreeTrial call.
     */
    private val freeTrialHandler by lazy { FreeTrialHandler(sharedPrefs) }

    @get:JvmName("isPayingUser")
    var payingUser = if (payingUser == null) {
        sharedPrefs.getBoolean(PREF_PAYING_USER, false)
    } else {
        payingUser
    }
        set(value) {
            field = value
            // The field is updated first, so the getter reflects the change at once, while apply()
            // writes to preferences in the background.
            sharedPrefs.edit().putBoolean(PREF_PAYING_USER, value).apply()
        }

    init {
        // An explicitly given value is also persisted
        if (payingUser != null) {
            this.payingUser = payingUser
        }
        instance = this
    }

    fun addListener(listener: BillingListener?) {
        listenersWrapper.add(listener)
    }

    fun removeListener(listener: BillingListener?): Boolean {
        return listenersWrapper.remove(listener)
    }

    fun checkIfBillingIsAvailable(): Boolean {
        return billing.checkIfBillingIsAvailable()
    }

    fun requestPurchase(productId: String, activity: Activity) {
        billing.requestPurchase(productId, activity)
    }

    fun requestPurchase(
        productId: String,
        activity: Activity,
        gameLocation: String?,
        customTrackingParams: Map<String, String?>?
    ) {
        // Null values become "" so the billing layer receives non-null strings, and a null map is
        // passed on as null.
        billing.requestPurchase(productId, activity, gameLocation, customTrackingParams?.mapValues { it.value ?: "" })
    }

    fun consumeProduct(productId: String) {
        val operation = ConsumeOperation(productId)
        billing.consumeProduct(operation)
    }

    fun requestSubscription(productId: String, activity: Activity) {
        billing.requestSubscription(productId, activity)
    }

    /**
     * Gives Java callers an overload without idsToReplace, which then defaults to null.
     */
    @JvmOverloads
    fun requestSubscription(
        productId: String,
        activity: Activity,
        gameLocation: String?,
        customTrackingParams:Map<String, String?>?,
        idsToReplace: Array<String>? = null
    ) {
        billing.requestSubscription(productId, activity, gameLocation, customTrackingParams?.mapValues { it.value ?: "" }, idsToReplace)
    }

    fun resetSubscriptionExpirations() {
        Logger.log(this, "Calling reset subscription NOT NULL")
        billing.resetSubscriptionExpirations()
    }

    fun updateProductsList() {
        billing.updateProductsList()
    }

    fun updatePurchasesList() {
        billing.updatePurchasesList()
    }

    fun getProductsList(): List<ProductInfo> = billing.getProductsList()

    fun getPurchases(): List<PurchaseInfo> = billing.getPurchases()

    fun getProduct(productId: String): ProductInfo? = billing.getProduct(productId)

    fun logOnMiCenter() {
        // Acts only when billing is that one implementation type, and with any other type the call
        // is silently ignored.
        if (billing is XiaomiBilling) {
            billing.authenticateOnMiCenter()
        }
    }

    fun onDestroy() {
        // Exceptions from billing teardown are logged and swallowed, so this method does not throw
        // to its caller.
        try {
            billing.onDestroy()
        }catch (e: Exception) {
            Logger.log(this, e.message, e)
        }
    }

    fun getPurchase(productId: String): PurchaseInfo? {
        return billing.getPurchase(productId)
    }

    fun setPayloadBuilder(builder: PayloadBuilder?) {
        // The smart cast works because billing is a private val. Every other implementation throws
        // UnsupportedOperationException here, as does setCustomPlayerIdProvider.
        if (billing is GoogleBilling) {
            billing.setPayloadBuilder(builder)
        } else {
            throw UnsupportedOperationException("The custom payload feature only works with Google")
        }
    }

    fun setCustomPlayerIdProvider(provider: CustomPlayerIdProvider?) {
        if (billing is GoogleBilling) {
            billing.setCustomPlayerIdProvider(provider)
        } else {
            throw UnsupportedOperationException("The custom player id feature only works with Google")
        }
    }

    fun isOnFreeTrial() = freeTrialHandler.isOnFreeTrial()
}
