/*
 * Wraps the start of client notification listeners in a Completable, so the subscription is set up
 * only when that Completable is subscribed.
 */
package com.brirarix.libs.ads.core.actions

import io.reactivex.Completable

/**
 * Launch event listeners that perform actions
 */
internal class InitializeEventListeners(
        private val notifyToClientListeners: NotifyToClientListeners
) {

    operator fun invoke(): Completable {
        return Completable.fromCallable {
            notifyToClientListeners()
        }
    }

}
