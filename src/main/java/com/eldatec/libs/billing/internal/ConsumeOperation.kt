package com.eldatec.libs.billing.internal

/**
 * A request to consume the purchase of one product.
 */
class ConsumeOperation(val productId: String)
