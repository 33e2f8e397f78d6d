/*
 * Maps each supported platform to its lowercase name; only Android is defined.
 */
package com.brirarix.libs.ads.core.domain.configuration

import androidx.annotation.Keep

@Keep
enum class Platform(val platform: String) {
    ANDROID("android")
}
