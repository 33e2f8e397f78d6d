/*
 * Carries two provider start-up limits: a parallelization cap and a timeout in milliseconds.
 */
package com.brirarix.libs.ads.core.domain.configuration

data class ProviderInitialization(
    val maxParallelization: Int,
    val initTimeoutInMs: Int,
)
