package com.brirarix.libs.ads.core.domain.analytics

/**
 * Supplies the SDK version string attached to analytics parameters.
 */
interface SDKVersionService {
    fun get(): String
}
