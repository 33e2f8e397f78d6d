/*
 * Successful cache outcome, built with or without a cache id.
 */
package com.brirarix.libs.ads.core.domain.providers

class AdCacheResultSuccess : AdCacheResult {
    constructor(
        cacheId: String
    ) : super(
        success = true,
        cacheId = cacheId
    )

    constructor() : super(
        success = true
    )

    /**
     * Returns a new instance rather than changing this one, since cacheId is read-only.
     */
    fun withCacheId(
        cacheId: String
    ): AdCacheResultSuccess {
        return AdCacheResultSuccess(
            cacheId = cacheId
        )
    }
}
