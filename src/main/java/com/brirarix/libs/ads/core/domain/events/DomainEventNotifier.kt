/*
 * Declares the single entry point for publishing domain events.
 */
package com.brirarix.libs.ads.core.domain.events

/**
 * Takes domain events and hands them to the event stream.
 */
interface DomainEventNotifier {
    fun onNext(event: DomainEvent)
}
