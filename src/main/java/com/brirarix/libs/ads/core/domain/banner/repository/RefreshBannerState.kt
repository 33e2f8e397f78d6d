/*
 * Pairs a banner's refresh status with an integer count, stored per banner.
 */
package com.brirarix.libs.ads.core.domain.banner.repository

import com.brirarix.libs.ads.core.domain.banner.RefreshBannerStatus

internal data class RefreshBannerState(
        val refreshBannerStatus: RefreshBannerStatus,
        val count: Int
)
