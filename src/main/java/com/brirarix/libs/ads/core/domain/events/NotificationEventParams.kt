/*
 * Carries the ad type and tag attached to each notification event.
 */
package com.brirarix.libs.ads.core.domain.events

import com.brirarix.libs.ads.core.domain.AdType

data class NotificationEventParams(
    val adType: AdType,
    val tag: String
) : DomainEvent
