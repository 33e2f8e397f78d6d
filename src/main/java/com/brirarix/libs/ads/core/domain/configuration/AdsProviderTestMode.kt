/*
 * Provider test modes; each string is a constructor parameter only, not a readable property.
 */
package com.brirarix.libs.ads.core.domain.configuration

import androidx.annotation.Keep

@Keep
enum class AdsProviderTestMode(testMode: String) {
    FILL("fill"),
    TIMEOUT("timeout"),
    NO_FILL("noFill"),
    INVALID("invalid")
}
