/*
 * Three named origins from which a cache execution can start.
 */
package com.brirarix.libs.ads.core.domain.waterfalls

enum class CacheExecutionSource {
    initialization,
    afterShow,
    bidExpired
}
