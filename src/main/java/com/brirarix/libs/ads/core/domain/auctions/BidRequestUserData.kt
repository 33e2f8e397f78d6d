package com.brirarix.libs.ads.core.domain.auctions

import com.brirarix.libs.ads.core.domain.UserType
import com.brirarix.libs.ads.core.domain.regulations.CoppaStatus
import com.brirarix.libs.ads.core.domain.regulations.GDPRConsent

/**
 * The user block of a [BidRequest]. installId is the first-install id and idfa the advertising id.
 */
data class BidRequestUserData(
    val sessionId: String,
    val installId: String,
    val userType: UserType,
    val gdprConsent: GDPRConsent,
    val coppaStatus: CoppaStatus,
    val customUserId: String,
    val idfa: String
)
