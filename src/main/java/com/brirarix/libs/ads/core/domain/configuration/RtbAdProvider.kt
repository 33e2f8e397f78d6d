/*
 * One RTB provider: its id, its application id and its ad placements.
 */
package com.brirarix.libs.ads.core.domain.configuration

data class RtbAdProvider(
    val id: String,
    val applicationId: String,
    val adPlacements: List<AdPlacement>
)
