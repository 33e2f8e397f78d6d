/*
 * Active or inactive status, with a readable string and an isActive check.
 */
package com.brirarix.libs.ads.core.domain.configuration

import androidx.annotation.Keep

@Keep
enum class AdsStatus(val status: String) {
    ACTIVE("active"),
    INACTIVE("inactive");

    fun isActive(): Boolean {
        return this == ACTIVE
    }
}
