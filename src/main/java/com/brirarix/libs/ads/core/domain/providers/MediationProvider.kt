package com.brirarix.libs.ads.core.domain.providers

/**
 *	Validate the adapters versions with the minimum required.
 *
 * @param providersVersion is a Map of "ProviderId" to its "Version". If the provider is not available, it is not included in the Map. Version will be null if it is not possible to detect.
 */
interface MediationProvider {
    /**
     * An absent key and a key with a null value must be handled differently.
     */
    fun validateAdapterVersions(providersVersion: Map<String, String?>)
}
