/*
 * Gives access to every registered provider and the configured subset.
 */
package com.brirarix.libs.ads.core.domain.providers

interface ProviderServiceLocator {
    val all: List<ProviderService>
    val configuredProviders: List<ProviderService>
}
