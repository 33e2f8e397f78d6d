/*
 * Collects billing configuration into a shared BillingManagerSettings object through chained
 * calls, then assembles a BillingManager in build(). Only one store provider method (withGoogle,
 * withAmazon, withXiaomi) may be called, and only while the settings type is still NONE. build()
 * wraps the caller's listener in a broadcasting listener and asks the factory for the
 * store-specific backend. It then attaches the payload builder only for Google, registers an
 * analytics header, and finally links the broadcaster back to the new manager.
 */
package com.eldatec.libs.billing

import com.eldatec.libs.analytics.AnalyticsHeaderModifier
import com.eldatec.libs.billing.google.verifier.TfgReceiptVerifierServer
import com.eldatec.libs.billing.utils.BroadcastBillingListener

class BillingManagerBuilder(private val billingManagerSettings: BillingManagerSettings) {

    private var payingUser    : Boolean?     = null
    /**
     * Kept here rather than in the settings; build() applies it only when the type is GOOGLE, and
     * otherwise drops it without error.
     */
    private var payloadBuilder: PayloadBuilder?    = null


    /**
     * A later call replaces the list stored under "productsKey".
     */
    fun withProducts(products: List<String>): BillingManagerBuilder {
        billingManagerSettings.putProperty("productsKey",  products)
        return this
    }

    fun withGoogle(publicKey: String, validatorSkuWhiteList: List<String>): BillingManagerBuilder {
        // Throws IllegalStateException if a provider was already chosen, so withGoogle followed by
        // withAmazon fails.
        checkManagerAlreadySelected()
        billingManagerSettings.type = BillingManagerType.GOOGLE
        billingManagerSettings.putProperty("publicKey",  publicKey)
        billingManagerSettings.putProperty("skuWhiteList",  validatorSkuWhiteList)
        // A verifier already stored in the settings is kept, and the default server verifier is
        // installed only when none is found.
        if (billingManagerSettings.getProperty<Any>("receiptVerifier") == null) { //In the case that the receiptVerifier is not set
            billingManagerSettings.putProperty("receiptVerifier",  TfgReceiptVerifierServer())
        }
        return this
    }

    fun withAmazon(): BillingManagerBuilder {
        checkManagerAlreadySelected()
        billingManagerSettings.type = BillingManagerType.AMAZON
        return this
    }

    fun withDebug(debug: Boolean): BillingManagerBuilder {
        billingManagerSettings.debug = debug
        return this
    }

    /**
     * Specify how to build the payload. Only applied when using Google billing.
     */
    fun withPayloadBuilder(builder: PayloadBuilder?): BillingManagerBuilder {
        this.payloadBuilder = builder
        return this
    }

    fun withCustomPlayerId(provider: CustomPlayerIdProvider): BillingManagerBuilder {
        billingManagerSettings.putProperty("customPlayerIdProvider", provider)
        return this
    }

    fun withXiaomi(appId: String, appKey: String, xiaomiConsumables: List<ProductInfo>?,
                   xiaomiNonConsumables: List<ProductInfo>?): BillingManagerBuilder {
        checkManagerAlreadySelected()
        billingManagerSettings.type = BillingManagerType.XIAOMI
        billingManagerSettings.putProperty("appId",  appId)
        // The Xiaomi app key goes under the same "publicKey" key that withGoogle uses.
        billingManagerSettings.putProperty("publicKey",  appKey)
        // Null product lists are stored as empty lists, so readers never see null here.
        billingManagerSettings.putProperty("xiaomiConsumables",
            xiaomiConsumables ?: emptyList())
        billingManagerSettings.putProperty("xiaomiNonConsumables",
            xiaomiNonConsumables ?: emptyList())
        return this
    }

    fun build(): BillingManager {
        val listeners = ListenersWrapper()

        // The caller's own listener becomes one member of the wrapper set, and the settings then
        // point to the broadcaster, so the backend built from these settings reports through it.
        listeners.add(billingManagerSettings.billingListener)

        val wrappedBillingListener = BroadcastBillingListener(billingManagerSettings.context, listeners)
        billingManagerSettings.billingListener = wrappedBillingListener

        // A null from the factory is turned into an IllegalStateException instead of a manager
        // with no backend.
        val billing = BillingManagerFactory.createBillingManager(billingManagerSettings)
                ?: throw IllegalStateException("Billing required. Please provide a correct BillingManagerType.")

        val billingManager = BillingManager(billingManagerSettings.context, billing, payingUser, listeners)

        payloadBuilder?.let {
            if (BillingManagerType.GOOGLE == billingManagerSettings.type) {
                billingManager.setPayloadBuilder(it)
            }
        }

        //Billing params for analytics
        billingManagerSettings.analyticsManager.addHeaderModifier(object : AnalyticsHeaderModifier {
            // Runs on every header edit, so it reports payingUser as it is at that moment, not at
            // build time.
            override fun editHeader(header: MutableMap<String, String>) {
                header["is_paying_user"] = billingManager.payingUser.toString()
            }
        })

        // Set last because the broadcaster is created before the manager it must refer to exists.
        wrappedBillingListener.billingManager = billingManager
        return billingManager
    }
    private fun checkManagerAlreadySelected() {
        if (billingManagerSettings.type != BillingManagerType.NONE) throw IllegalStateException("Cannot use None billing provider")
    }
}
