/*
 * Reads the session as a SessionInfo snapshot through get, and lets callers record host-set
 * segmentation values, the user id and ad shows.
 */
package com.brirarix.libs.ads.core.domain.session

import com.brirarix.libs.ads.core.domain.AdType
import com.brirarix.libs.ads.core.domain.events.ViewEventContext

/**
 * The user's session: segmentation values set by the host and the shows done so far.
 */
interface SessionService {
    fun get(): SessionInfo
    fun updateUserTypeProvider(userTypeProvider: UserTypeProvider)
    fun updateCustomSegmentationTags(tags: Set<String>)
    fun updateCustomUserId(customUserId: String?)
    fun saveShowForAdType(adType: AdType)
    /**
     * The caller supplies the timestamp; the method reads no clock.
     */
    fun updateLastViewRequestForAdType(adType: AdType, viewEventContext: ViewEventContext, timestamp: Long)
}
