/*
 * Pairs a requested product id with the source string it came from.
 */
package com.eldatec.libs.billing

internal class RequestInfo(val productId: String, val source: String)
