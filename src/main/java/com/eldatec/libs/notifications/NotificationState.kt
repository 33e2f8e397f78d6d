/*
 * Defaults are notifications on and nothing scheduled. Gson can use the no-argument constructor,
 * so these also fill fields missing from saved JSON.
 */
package com.eldatec.libs.notifications

/**
 * What the notifications library keeps across runs, saved and loaded by
 * [NotificationStatePersistence]: whether notifications are on, and each scheduled notification's
 * fire time (ms) by its id.
 */
class NotificationState {
    var notificationsEnabled: Boolean = true
    var scheduledNotifications: MutableMap<String, Long> = mutableMapOf()
}
