/*
 * Serves provider lists from a map keyed by string: all returns every value, while
 * configuredProviders keeps the entries that getActiveProviders returns for the config and whose
 * key has placements.
 */
package com.brirarix.libs.ads.core.domain.providers

import com.brirarix.libs.ads.core.domain.configuration.AdsConfig
import com.brirarix.libs.ads.core.getActiveProviders

internal class ProviderServiceLocatorImplementation(
    private val providers: Map<String, ProviderService>,
    private val adsConfig: AdsConfig
) : ProviderServiceLocator {

    override val all: List<ProviderService>
        get() = providers.values.toList()

    /**
     * Recomputed on each read; the consent service reads it afresh for every broadcast.
     */
    override val configuredProviders: List<ProviderService>
        get() {
            return providers.getActiveProviders(
                adsConfig
            ).filter {
                adsConfig.hasPlacements(it.key)
            }.values.toList()
        }

}
