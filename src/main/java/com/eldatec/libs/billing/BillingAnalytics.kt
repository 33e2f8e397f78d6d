/*
 * Turns billing lifecycle callbacks into analytics events sent through AnalyticsManager. Each
 * on-method picks a fixed event name and a parameter map. The private createParams extension then
 * adds the currency and turns nulls into empty strings before sending. Two values are kept between
 * calls: the currency from setCurrency, attached to every event once it is non-empty, and the
 * source stored by onPurchaseInitiated. Acknowledge, flow-completed and consume events reuse that
 * source, so they carry the source of the most recent initiated purchase, or an empty string if
 * none has been initiated yet.
 */
package com.eldatec.libs.billing

import com.eldatec.libs.analytics.AnalyticsManager
import com.eldatec.libs.core.Logger

@Suppress("PrivatePropertyName")
class BillingAnalytics(private val analyticsManager: AnalyticsManager) {

    /**
     * Null or empty means events get no currency key at all.
     */
    private var currency: String? = null
    /**
     * Overwritten by every onPurchaseInitiated call, even with null, and never cleared anywhere
     * else.
     */
    private var source: String? = null

    val isCurrencySet: Boolean get() = !this.currency.isNullOrEmpty()

    /**
     * The value is not validated, and an empty string leaves isCurrencySet false, so events keep
     * leaving out the currency.
     */
    fun setCurrency(currency:String) {
        Logger.log(this, "Setting currency code to: $currency")
        this.currency = currency
    }

    /**
     * Custom params are merged after the standard ones, so a custom "productId" or "source" key
     * replaces the standard value of the same name.
     */
    fun onPurchaseInitiated(productId: String?, source: String?, customParams: Map<String, String?>?) {
        this.source = source
        val standardParams = mapOf(
            "productId" to productId,
            "source" to source
        )
        analyticsManager.sendEvent(
            IAP_01_BuyProduct, standardParams.createParams(customParams ?: mapOf()))
    }

    /**
     * transaction_date is the timestamp divided by 1000 with integer division, so the fraction is
     * dropped: 12345 gives "12".
     */
    fun onPurchaseSucceeded(productId: String?, transactionId: String?, transactionTimestamp: Long, transactionState: String?) {
        analyticsManager.sendEvent(
            IAP_02_PaymentOK,
            mapOf(
            "productId" to productId,
            "transaction_id" to transactionId,
            "transaction_date" to (transactionTimestamp/1000).toString(),
            "transaction_state" to transactionState
        ).createParams()
        )
    }

    /**
     * Takes source as an argument and does not store it, unlike onPurchaseInitiated, so later
     * events keep the previously stored source.
     */
    fun onPurchaseFailed_AlreadyProcessing(productId: String?, source: String?) {
        analyticsManager.sendEvent(
            IAP_01_AlreadyProcessing,
            mapOf(
            "productId" to productId,
            "source" to source,
        ).createParams()
        )
    }

    fun onPurchaseFailed_ProductNotFound(productId: String?, source: String?) {
        analyticsManager.sendEvent(
            IAP_01_ProductNotLoaded,
            mapOf(
            "productId" to productId,
            "source" to source,
        ).createParams()
        )
    }

    /**
     * Only the product id and, if set, the currency are sent.
     */
    fun onPurchaseFailed_UserCanceled(productId: String?) {
        analyticsManager.sendEvent(
            IAP_01_CancelProduct,
            mapOf(
            "productId" to productId,
        ).createParams()
        )
    }

    fun onPurchaseFailedItemUnavailable(productId: String) {
        analyticsManager.sendEvent(
            IAP_01_ItemUnavailable,
            mapOf(
            "productId" to productId,
        ).createParams()
        )
    }

    fun onPurchaseFailedItemOwned(productId: String) {
        analyticsManager.sendEvent(
            IAP_01_ItemAlreadyOwned,
            mapOf(
            "productId" to productId,
        ).createParams()
        )
    }

    /**
     * The error code goes out as text, so 7 becomes "7", and a null message becomes an empty
     * string.
     */
    fun onPurchaseFailed_GeneralIssue(productId: String?, errorCode: Int, errorMessage: String?) {
        analyticsManager.sendEvent(
            IAP_02_PaymentFailed,
            mapOf(
            "productId" to productId,
            "errorCode" to errorCode.toString(),
            "error" to errorMessage,
        ).createParams()
        )
    }

    /**
     * Sends just the currency key, or an empty map if no currency is set.
     */
    fun onRestorePurchasesRequested() {
        analyticsManager.sendEvent(IAP_02_RestoreRequested, mapOf<String, String?>().createParams())
    }

    fun onRestorePurchasesSucceeded() {
        analyticsManager.sendEvent(IAP_02_RestoreCompleted, mapOf<String, String?>().createParams())
    }

    fun onRestorePurchasesFailed(errorCode: Int, errorMessage: String?) {
        analyticsManager.sendEvent(
            IAP_02_RestoreFailed,
            mapOf(
            "errorCode" to errorCode.toString(),
            "error" to errorMessage,
        ).createParams()
        )
    }

    /**
     * The product id is appended to a name stem that ends in an underscore, so product "gems"
     * yields "[TFG_STORE_KIT] IAP_03_ReceiptValidated_gems", and each product gets its own event
     * name.
     */
    fun onReceiptValidationSucceeded(productId: String, transactionId: String?) {
        analyticsManager.sendEvent(
            "$IAP_03_ReceiptValidated$productId",
            mapOf(
            "productId" to productId,
            "transaction_id" to transactionId,
        ).createParams()
        )
    }

    fun onReceiptValidationDenied(productId: String?, transactionId: String?) {
        analyticsManager.sendEvent(
            IAP_03_ReceiptNotValidated,
            mapOf(
            "productId" to productId,
            "transaction_id" to transactionId,
        ).createParams()
        )
    }

    /**
     * Carries no product id, only the error text and the currency.
     */
    fun onReceiptValidationFailed(errorMessage: String?) {
        analyticsManager.sendEvent(
            IAP_03_FailedToValidate,
            mapOf(
            "error" to errorMessage,
        ).createParams()
        )
    }

    /**
     * Source comes from the stored state rather than a parameter.
     */
    fun onPurchaseAcknowledged(productId: String?) {
        analyticsManager.sendEvent(
            IAP_04_PurchaseAcknowledged,
            mapOf(
            "productId" to productId,
            "source" to source,
        ).createParams()
        )
    }

    fun onPurchaseAcknowledgedFailed(productId: String, errorCode: Int, errorMessage: String) {
        analyticsManager.sendEvent(
            IAP_04_FailedToAcknowledge,
            mapOf(
            "productId" to productId,
            "errorCode" to errorCode.toString(),
            "error" to errorMessage,
        ).createParams()
        )
    }

    /**
     * Built the same way as the receipt-validated event: the product id is appended to the stem.
     * Custom params override the standard keys on a clash.
     */
    fun onPurchaseFlowCompleted(productId: String, transactionId: String?, customParams:Map<String, String?>?) {
        analyticsManager.sendEvent(
            "$IAP_04_TransactionFinishedOK$productId",
            mapOf(
            "productId" to productId,
            "transaction_id" to transactionId,
            "source" to source,
        ).createParams(customParams ?: mapOf())
        )
    }

    fun onConsumeRequested(productId: String?) {
        analyticsManager.sendEvent(
            IAP_05_ConsumeRequested,
            mapOf(
            "productId" to productId,
            "source" to source,
        ).createParams()
        )
    }

    fun onConsumeSucceeded(productId: String?) {
        analyticsManager.sendEvent(
            IAP_05_ConsumeSucceeded,
            mapOf(
            "productId" to productId,
            "source" to source,
        ).createParams()
        )
    }

    /**
     * Like the other consume events, it reads the stored source. It adds the error text, sent as
     * "" when null.
     */
    fun onConsumeFailed(productId: String?, error: String?) {
        analyticsManager.sendEvent(
            IAP_05_ConsumeFailed,
            mapOf(
            "productId" to productId,
            "source" to source,
            "error" to error,
        ).createParams()
        )
    }

    // The receiver holds the event params; currency goes first, null values become empty strings
    private fun Map<String, String?>.createParams(customParams: Map<String, String?> = mapOf()) : Map<String, String> {
        // Later maps win on duplicate keys: currency, then the receiver, then customParams. With
        // currency "EUR", receiver {productId=null, source="shop"} and custom {source="menu"}, the
        // result is {currency="EUR", productId="", source="menu"}.
        return (if (isCurrencySet) mapOf("currency" to currency) else mapOf() )
            .plus(this)
            .plus(customParams)
            .mapValues { (_, value) ->  value ?: "" }
    }

    /**
     * Every event name shares the same bracketed prefix. The two names ending in an underscore are
     * only stems that get a product id appended.
     */
    companion object {
        private const val PREFIX = "[TFG_STORE_KIT] "
        private const val IAP_01_BuyProduct = "[TFG_STORE_KIT] IAP_01_BuyProduct"
        private const val IAP_01_ProductNotLoaded = "[TFG_STORE_KIT] IAP_01_ProductNotLoaded"
        private const val IAP_01_AlreadyProcessing = "[TFG_STORE_KIT] IAP_01_AlreadyProcessing"
        private const val IAP_01_ItemUnavailable = "[TFG_STORE_KIT] IAP_01_ItemUnavailable"
        private const val IAP_01_ItemAlreadyOwned = "[TFG_STORE_KIT] IAP_01_ItemAlreadyOwned"
        private const val IAP_01_CancelProduct = "[TFG_STORE_KIT] IAP_01_CancelProduct"
        private const val IAP_02_PaymentOK = "[TFG_STORE_KIT] IAP_02_PaymentOK"
        private const val IAP_02_PaymentFailed = "[TFG_STORE_KIT] IAP_02_PaymentFailed"
        private const val IAP_02_RestoreRequested = "[TFG_STORE_KIT] IAP_02_RestoreRequested"
        private const val IAP_02_RestoreCompleted = "[TFG_STORE_KIT] IAP_02_RestoreCompleted"
        private const val IAP_02_RestoreFailed = "[TFG_STORE_KIT] IAP_02_RestoreFailed"
        private const val IAP_03_ReceiptValidated = "[TFG_STORE_KIT] IAP_03_ReceiptValidated_"
        private const val IAP_03_ReceiptNotValidated = "[TFG_STORE_KIT] IAP_03_ReceiptNotValidated"
        private const val IAP_03_FailedToValidate = "[TFG_STORE_KIT] IAP_03_FailedToValidate"
        private const val IAP_04_PurchaseAcknowledged = "[TFG_STORE_KIT] IAP_04_PurchaseAcknowledged"
        private const val IAP_04_FailedToAcknowledge = "[TFG_STORE_KIT] IAP_04_FailedToAcknowledge"
        private const val IAP_04_TransactionFinishedOK = "[TFG_STORE_KIT] IAP_04_TransactionFinishedOK_"
        private const val IAP_05_ConsumeRequested = "[TFG_STORE_KIT] IAP_05_ConsumeRequested"
        private const val IAP_05_ConsumeSucceeded = "[TFG_STORE_KIT] IAP_05_ConsumeSucceeded"
        private const val IAP_05_ConsumeFailed = "[TFG_STORE_KIT] IAP_05_ConsumeFailed"
    }
}
