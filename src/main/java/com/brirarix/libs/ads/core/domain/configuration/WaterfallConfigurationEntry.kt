/*
 * Pairs a provider id with a placement id that may be null.
 */
package com.brirarix.libs.ads.core.domain.configuration

data class WaterfallConfigurationEntry(
    val providerId: String,
    val placementId: String?
)
