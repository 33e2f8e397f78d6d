/*
 * Holds immutable session snapshots. SessionInfo covers the whole session, while ShownInformation
 * and LastViewRequest hold each ad type's show count and latest view request, keyed by AdType.
 */
package com.brirarix.libs.ads.core.domain.session

import com.brirarix.libs.ads.core.domain.AdType
import com.brirarix.libs.ads.core.domain.UserType
import com.brirarix.libs.ads.core.domain.events.ViewEventContext

/**
 * A snapshot of the session, read by configuration requests, the exchange and analytics.
 */
data class SessionInfo(
    val firstInstallId: String,
    val activationDate: String,
    val daysActive: Int,
    val firstRun: Boolean,
    val sessionId: String,
    val sessionCount: Int,
    val userType: UserType,
    val customSegmentationTags: Set<String>,
    val shownInformation: Map<AdType, ShownInformation>,
    val lastPlacementShown: Map<AdType, LastViewRequest>,
    val customUserId: String?,
    val extraInfo: Map<String, Any>
) {
    /**
     * adLastViewRequest and freshInstall only read lastPlacementShown and firstRun, so they always
     * equal those fields in the same snapshot.
     */
    val adLastViewRequest: Map<AdType, LastViewRequest> get() = lastPlacementShown
    val freshInstall: Boolean get() = firstRun
}

/**
 * How many ads of a type were shown and when the last one was.
 */
data class ShownInformation(
    val adType: AdType,
    val shows: Int,
    val lastShownTimestamp: Long
)

/**
 * The latest view request of an ad type, with the entry it went to when known.
 */
data class LastViewRequest(
    val adType: AdType,
    val timestamp: Long,
    val viewEventContext: ViewEventContext? = null
)
