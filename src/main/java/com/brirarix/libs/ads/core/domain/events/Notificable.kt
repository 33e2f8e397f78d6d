/*
 * Contract for types that can produce a NotificationEvent describing themselves.
 */
package com.brirarix.libs.ads.core.domain.events

interface Notificable {
    fun toNotificationEvent(): NotificationEvent
}
