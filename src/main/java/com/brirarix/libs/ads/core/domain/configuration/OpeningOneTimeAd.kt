/*
 * An opening ad's status, with campaign, media type and timeout each nullable.
 */
package com.brirarix.libs.ads.core.domain.configuration

data class OpeningOneTimeAd(
    val status: AdsStatus,
    val currentCampaign: String?,
    val mediaType: String?,
    val timeOutInMilliseconds: Int?,
)
