package com.brirarix.libs.ads.core.actions

import com.brirarix.libs.ads.core.domain.configuration.AdsStatus
import com.brirarix.libs.ads.core.domain.providers.InitializationResult
import com.brirarix.libs.ads.core.domain.providers.ProviderService
import com.brirarix.libs.ads.core.infrastructure.device.time.Stopwatch

/**
 * Groups one provider service with its initialization result, a stopwatch, the resulting ads
 * status and a list of reason strings. As a data class it gets value equality and copy.
 */
internal data class ProviderInitializationResult(
        val provider: ProviderService,
        val result: InitializationResult,
        val stopwatch: Stopwatch,
        val status: AdsStatus,
        val reasons: List<String>
)
