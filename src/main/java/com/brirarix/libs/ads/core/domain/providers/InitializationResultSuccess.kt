/*
 * Successful initialization with no error or throwable, always mapping to the SUCCESS execution
 * result.
 */
package com.brirarix.libs.ads.core.domain.providers

import com.brirarix.libs.ads.core.domain.events.ProviderInitializationExecutionResult

class InitializationResultSuccess : InitializationResult(
        success = true
) {
    override fun toInitializationResult(): ProviderInitializationExecutionResult {
        return ProviderInitializationExecutionResult.SUCCESS
    }
}
