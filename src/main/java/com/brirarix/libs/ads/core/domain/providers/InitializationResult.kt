/*
 * Base outcome of provider initialization; each subclass maps itself to the execution result enum
 * through toInitializationResult.
 */
package com.brirarix.libs.ads.core.domain.providers

import com.brirarix.libs.ads.core.domain.events.ProviderInitializationExecutionResult

abstract class InitializationResult(
    val success: Boolean,
    val error: String? = null,
    val throwable: Throwable? = null
) {
    abstract fun toInitializationResult(): ProviderInitializationExecutionResult
}
