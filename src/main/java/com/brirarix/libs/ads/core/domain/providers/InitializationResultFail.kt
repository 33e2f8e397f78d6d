/*
 * Failed initialization with a required message and an optional throwable; it always maps to the
 * FAILED execution result.
 */
package com.brirarix.libs.ads.core.domain.providers

import com.brirarix.libs.ads.core.domain.events.ProviderInitializationExecutionResult

class InitializationResultFail(
    error: String,
    throwable: Throwable? = null
) : InitializationResult(
    success = false,
    error = error,
    throwable = throwable
) {
    override fun toInitializationResult(): ProviderInitializationExecutionResult {
        return ProviderInitializationExecutionResult.FAILED
    }
}
