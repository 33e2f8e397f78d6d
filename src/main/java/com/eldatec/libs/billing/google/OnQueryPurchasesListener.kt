/*
 * Receives a purchase query's result code, purchases and analytics parameter maps.
 */
package com.eldatec.libs.billing.google

internal interface OnQueryPurchasesListener {
    fun onPurchasesUpdate(
        resultCode: Int,
        purchases: List<PurchaseCompat>,
        analyticsParams: Map<String, Map<String, String>>
    )
}
