/*
 * Events raised while an ad is shown, each tagged with a name that maps to a tracking event type.
 * The companion builds one event per name.
 */
package com.brirarix.libs.ads.core.domain.providers

open class AdShowEvent(val adShowEventName: AdShowEventName) {
    companion object {
        fun viewStarted() = AdShowEvent(AdShowEventName.ViewStarted)

        fun viewCompleted() = AdShowEvent(AdShowEventName.ViewCompleted)

        /**
         * Errors use the AdShowFailedEvent subclass, so the reason travels with the ViewError
         * name.
         */
        fun viewError(reason: String) = AdShowFailedEvent(reason)

        fun viewClicked() = AdShowEvent(AdShowEventName.ViewClicked)

        fun videoRewarded() = AdShowEvent(AdShowEventName.VideoRewarded)

        fun videoNotRewarded() = AdShowEvent(AdShowEventName.VideoNotRewarded)

        fun viewClosed() = AdShowEvent(AdShowEventName.ViewClosed)

        fun viewRequest() = AdShowEvent(AdShowEventName.ViewRequest)
    }
}
