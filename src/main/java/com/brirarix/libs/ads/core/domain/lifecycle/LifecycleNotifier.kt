/*
 * Forwards AndroidX lifecycle events from an observed owner to a fixed list of LifecycleListener
 * objects, calling them in list order. On resume, pause and destroy, it first publishes a
 * LifeCycleEvent to the domain event stream, so subscribers see the state change before any
 * listener runs. It receives events only once it has been added as an observer to a Lifecycle.
 */
package com.brirarix.libs.ads.core.domain.lifecycle

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent

import com.brirarix.libs.ads.core.domain.events.DomainEventNotifier
import com.brirarix.libs.ads.core.domain.events.LifeCycleEvent
import com.brirarix.libs.ads.core.domain.events.LifeCycleState

internal class LifecycleNotifier(private val listeners: List<LifecycleListener>,
                                 private val domainEventsNotifier: DomainEventNotifier) : LifecycleObserver {

    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    fun onActivityCreate() {
        listeners.forEach { it.onActivityCreate() }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun onActivityStop() {
        listeners.forEach { it.onActivityStop() }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun onActivityStart() {
        listeners.forEach { it.onActivityStart() }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    fun onActivityResume() {
        // Foreground is signalled on resume, not on start, so the event fires each time the owner
        // becomes interactive again.
        domainEventsNotifier.onNext(LifeCycleEvent(LifeCycleState.willEnterForeground))
        listeners.forEach { it.onActivityResume() }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    fun onActivityPause() {
        domainEventsNotifier.onNext(LifeCycleEvent(LifeCycleState.willEnterBackground))
        listeners.forEach { it.onActivityPause() }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun onActivityDestroy() {
        // Destroy is reported as willTerminate before listeners release their resources.
        domainEventsNotifier.onNext(LifeCycleEvent(LifeCycleState.willTerminate))
        listeners.forEach { it.onActivityDestroy() }
    }
}
