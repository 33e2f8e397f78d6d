/*
 * Provider-side cache failure that is always unsuccessful, with a reason and optionally the
 * throwable behind it. The analytics helper reports it as no successful bid.
 */
package com.brirarix.libs.ads.core.domain.providers

class AdCacheResultProviderFail : AdCacheResult {
    constructor(reason: String) : super(
        success = false,
        reason = reason
    )

    constructor(
        reason: String,
        throwable: Throwable
    ) : super(
        success = false,
        reason = reason,
        throwable = throwable
    )
}
