/*
 * Kinds of notification events; MissedOpportunityEvent reports itself as viewFail.
 */
package com.brirarix.libs.ads.core.domain.events

enum class NotificationEventType {
    viewClick,
    viewStart,
    viewFail,
    viewClose,
    // Video events
    videoRewarded,
    videoNotRewarded,
    notReady,
    notValidType,
    viewCompleted,
    ready
}
