/*
 * Implements the notifier with one Rx subject that all subscribers share.
 */
package com.brirarix.libs.ads.core.domain.events

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

/**
 * The SDK's domain event stream: every event sent with onNext reaches each subscriber of asObservable().
 */
class EventBus : DomainEventNotifier {

    /**
     * Serialized so that onNext may be called from several threads; subscribers receive only the
     * events sent after they subscribe.
     */
    private val subject = PublishSubject.create<DomainEvent>().toSerialized()

    override fun onNext(event: DomainEvent) {
        subject.onNext(event)
    }

    fun asObservable(): Observable<DomainEvent> = subject
}
