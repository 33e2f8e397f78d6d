/*
 * Holds a single integer user type as an immutable record.
 */
package com.brirarix.libs.ads.core.infrastructure.auction

import androidx.annotation.Keep

/**
 * Keeps the class and field name through shrinking.
 */
@Keep
data class ExchangeExtraInfo(
    val userType: Int
)
