package com.eldatec.libs.billing

/**
 * The product a consume was asked for, and the order it belonged to.
 */
data class ConsumeInfo(val sku: String, val orderId: String)
