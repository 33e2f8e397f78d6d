/*
 * One waterfall of provider entries, with an optional tracking id and tags.
 */
package com.brirarix.libs.ads.core.domain.configuration

data class WaterfallConfiguration(
    val trackingId: String?,
    val entries: List<WaterfallConfigurationEntry>,
    val tags: List<String>
) {
    /**
     * Exact, case-sensitive match on providerId; an empty entry list gives false.
     */
    fun hasPlacements(providerId: String): Boolean = entries.any { it.providerId == providerId }
}
