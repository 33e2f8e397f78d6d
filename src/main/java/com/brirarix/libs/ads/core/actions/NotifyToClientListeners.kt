/*
 * Subscribes to the domain event stream and forwards every event that implements Notificable to a
 * client callback. Each such event converts itself to a notification event. Its type, ad type and
 * tag then pick and call a listener from the repository selector for that ad type. The
 * subscription is registered through RxUtils.addToSubscriptions.
 */
package com.brirarix.libs.ads.core.actions

import com.brirarix.libs.ads.core.domain.AdType
import com.brirarix.libs.ads.core.domain.events.DomainEvent
import com.brirarix.libs.ads.core.domain.events.Notificable
import com.brirarix.libs.ads.core.domain.listeners.AdListenersRepository
import com.brirarix.libs.ads.core.infrastructure.log.Logger
import com.brirarix.libs.ads.core.infrastructure.log.LoggingPackage
import com.brirarix.libs.ads.core.utils.RxUtils

import io.reactivex.Observable

/**
 * Start listener that notifies to the client all the notificable events
 */

internal class NotifyToClientListeners(
        private val domainEventObservable: Observable<DomainEvent>,
        private val adListenersRepository: AdListenersRepository
) {

    private val log = Logger(NotifyToClientListeners::class, LoggingPackage.NOTIFIER)

    operator fun invoke() {
        // Each invocation opens another subscription, so calling this more than once delivers
        // every notificable event once per call.
        RxUtils.addToSubscriptions(
                domainEventObservable
                        .subscribe { domainEvent ->
                            if (domainEvent is Notificable) {
                                sendEvent(domainEvent)
                            }
                        }
        )
    }

    private fun sendEvent(
            notificable: Notificable
    ) {
        // The event type, ad type and tag are read before the try block so the error log can
        // report all three.
        val notificationEvent = notificable.toNotificationEvent()
        val event = notificationEvent.type
        val adType = notificationEvent.params.adType
        val tag = notificationEvent.params.tag
        // An event with no registered listener gives null, and the safe call skips it. An
        // exception thrown by a client callback is caught and logged here instead of reaching the
        // subscriber, so the subscription keeps receiving later events.
        try {
            when (adType) {
                AdType.BANNER -> (adListenersRepository.bannerListenerSelector[event])?.call(tag)
                AdType.INTERSTITIAL -> (adListenersRepository.interstitialListenerSelector[event])?.call(tag)
                AdType.REWARDED_VIDEO -> (adListenersRepository.rewardedListenerSelector[event])?.call(tag)
            }
        } catch (e: Exception) {
            log.error(
                    "Error notifying a callback to the game",
                    mapOf("eventType" to event,
                            "adType" to adType,
                            "tag" to tag),
                    e
            )
        }
    }
}
