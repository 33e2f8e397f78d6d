/*
 * Domain event pairing a banner id with its new refresh status.
 */
package com.brirarix.libs.ads.core.domain.events

import com.brirarix.libs.ads.core.domain.banner.RefreshBannerStatus

data class BannerRefreshUpdateStatus(
    val bannerId: String,
    val newStatus: RefreshBannerStatus
) : DomainEvent
