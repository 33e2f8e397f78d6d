/*
 * Passes each real-time bidding request or latency event unchanged to the injected event bus via
 * onNext, keeping no state of its own.
 */
package com.brirarix.libs.ads.core.domain.auctions

import com.brirarix.libs.ads.core.domain.events.EventBus
import com.brirarix.libs.ads.core.domain.events.RtbBidLatencyEvent
import com.brirarix.libs.ads.core.domain.events.RtbBidRequestEvent

class RealTimeBiddingLogger(
  private val eventBus: EventBus
) {

  fun logRtbRequest(event: RtbBidRequestEvent) {
    eventBus.onNext(event)
  }

  fun logRtbLatency(event: RtbBidLatencyEvent) {
    eventBus.onNext(event)
  }
}
