/*
 * Outcome of a provider initialization, each carrying its lowercase result string.
 */
package com.brirarix.libs.ads.core.domain.events

enum class ProviderInitializationExecutionResult(val result: String) {
    SUCCESS("success"),
    FAILED("failed");
}
