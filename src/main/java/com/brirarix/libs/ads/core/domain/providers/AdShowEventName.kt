/*
 * Names of ad show events, each constant overriding toTrackingEventType to give its analytics
 * EventType.
 */
package com.brirarix.libs.ads.core.domain.providers

import com.brirarix.libs.ads.core.domain.analytics.EventType

enum class AdShowEventName {
    /**
     * Constant names differ from their EventType names; for example, ViewStarted maps to viewStart
     * and ViewClicked maps to viewClick.
     */
    ViewStarted {
        override fun toTrackingEventType() = EventType.viewStart
    },
    ViewCompleted {
        override fun toTrackingEventType() = EventType.viewCompleted
    },
    ViewError {
        override fun toTrackingEventType() = EventType.viewError
    },
    ViewClicked {
        override fun toTrackingEventType() = EventType.viewClick
    },
    VideoRewarded {
        override fun toTrackingEventType() = EventType.videoRewarded
    },
    VideoNotRewarded {
        override fun toTrackingEventType() = EventType.videoNotRewarded
    },
    ViewClosed {
        override fun toTrackingEventType() = EventType.viewClose
    },
    ViewRequest {
        override fun toTrackingEventType() = EventType.viewRequest
    };

    /**
     * This is abstract, so every constant must supply its own mapping; a new constant without one
     * will not compile.
     */
    abstract fun toTrackingEventType(): EventType
}
