/*
 * Timeout cache failure: unsuccessful, with a reason but never a throwable or cache id.
 */
package com.brirarix.libs.ads.core.domain.providers

class AdCacheResultTimeoutFail(reason: String) : AdCacheResult(
    success = false,
    reason = reason
)
