/*
 * Keeps an in-memory set of PurchaseInfo, which PurchaseQuery empties after each successful
 * purchase query.
 */
package com.eldatec.libs.billing.google

import com.eldatec.libs.billing.PurchaseInfo
import com.eldatec.libs.core.Logger

internal class PurchasedProductsManager {

    /**
     * Equal PurchaseInfo values are stored once, and lookups scan the set in insertion order.
     */
    private val purchasedProducts = mutableSetOf<PurchaseInfo>()

    /**
     * Returns a copy, so callers cannot change the set.
     */
    fun getPurchasedProducts(): List<PurchaseInfo> = purchasedProducts.toList()

    fun getPurchase(productId: String): PurchaseInfo? {
        Logger.log(this, "Getting purchase with id: $productId")
        for (info in purchasedProducts) {
            if (info.sku == productId) {
                return info
            }
        }
        return null
    }

    fun addPurchaseInfo(purchaseInfo: PurchaseInfo) {
        purchasedProducts.add(purchaseInfo)
    }

    fun removePurchaseInfo(purchaseInfo: PurchaseInfo) {
        purchasedProducts.remove(purchaseInfo)
    }

    fun clearPurchases() {
        purchasedProducts.clear()
    }
}
