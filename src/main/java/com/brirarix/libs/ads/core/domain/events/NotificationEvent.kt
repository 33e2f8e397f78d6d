/*
 * Pairs a notification type with the ad type and tag it concerns.
 */
package com.brirarix.libs.ads.core.domain.events

data class NotificationEvent(
    val type: NotificationEventType,
    val params: NotificationEventParams
)
