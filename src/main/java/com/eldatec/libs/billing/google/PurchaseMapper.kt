/*
 * Converts billing purchases and a saved string form into PurchaseCompat, reading every purchase
 * field from the store's original JSON text. mapToString writes originalJson, signature and
 * itemType, and mapFromString reads them back; currencyCode is not written, so a rebuilt purchase
 * has an empty one. Rebuilt purchases carry no Purchase object, so their equality falls back to
 * identity.
 */
package com.eldatec.libs.billing.google

import com.android.billingclient.api.Purchase
import com.eldatec.libs.core.Logger
import org.json.JSONException
import org.json.JSONObject

object PurchaseMapper {

    private const val STRINGFIED_SIGNATURE = "signature"
    private const val STRINGFIED_ORIGINAL_JSON = "originalJson"
    private const val STRINGFIED_CORRENCY_CODE = "currencyCode"
    private const val STRINGFIED_ITEM_TYPE = "itemType"

    /**
     * Passes the Purchase along so the result's hashCode and equals follow it.
     */
    fun mapToDomain(purchase: Purchase, currencyCode: String, itemType: String): PurchaseCompat? {
        return createPurchase(purchase.signature, purchase.originalJson, currencyCode, itemType, purchase)
    }

    fun mapFromString(stringfiedPurchase: String): PurchaseCompat? {
        // Any failure, including a missing key thrown by getString or bad JSON, is logged and
        // gives null.
        return try {
            val json = JSONObject(stringfiedPurchase)
            val itemType = json.getString(STRINGFIED_ITEM_TYPE)
            val originalJson = json.getString(STRINGFIED_ORIGINAL_JSON)
            val signature = json.getString(STRINGFIED_SIGNATURE)
            // optString, since mapToString never writes this key.
            val currencyCode = json.optString(STRINGFIED_CORRENCY_CODE)
            createPurchase(signature, originalJson, currencyCode, itemType)
        } catch (e: Exception) {
            Logger.log("TFGStoreKit", e.toString())
            null
        }
    }

    fun mapToString(purchase: PurchaseCompat): String {
        return try {
            val json = JSONObject()
            json.accumulate(STRINGFIED_ORIGINAL_JSON, purchase.originalJson)
            json.accumulate(STRINGFIED_SIGNATURE, purchase.signature)
            json.accumulate(STRINGFIED_ITEM_TYPE, purchase.itemType)
            json.toString()
        } catch (e: JSONException) {
            Logger.log("TFGStoreKit", e.toString())
            "{}"
        }
    }

    /**
     * Absent fields default to empty text, 0 or false; only text that does not parse as a JSON
     * object gives null.
     */
    private fun createPurchase(signature: String, originalJson: String, currencyCode: String, itemType: String, originalPurchase: Purchase? = null): PurchaseCompat? = try {
        val json = JSONObject(originalJson)
        // The token comes from "token", else "purchaseToken", else empty text; expiry and free
        // trial start at 0 and false.
        PurchaseCompat(
            signature = signature,
            itemType = itemType,
            currencyCode = currencyCode,
            orderId = json.optString("orderId") ?: "",
            packageName = json.optString("packageName"),
            sku = json.optString("productId"),
            purchaseTime = json.optLong("purchaseTime"),
            purchaseState = json.optInt("purchaseState"),
            developerPayload = json.optString("developerPayload"),
            isAcknowledged = json.optBoolean("acknowledged"),
            token = json.optString("token", json.optString("purchaseToken")),
            originalJson = originalJson,
            originalPurchase = originalPurchase,
            subscriptionExpireTime = 0L,
            isFreeTrial = false
        )
    } catch (e: JSONException) {
        null
    }
}
