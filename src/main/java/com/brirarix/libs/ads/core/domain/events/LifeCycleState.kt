/*
 * The constant names are sent verbatim as the lifecycle event's status.
 */
package com.brirarix.libs.ads.core.domain.events

/**
 * App lifecycle states sent with LifeCycleEvent.
 */
enum class LifeCycleState {
    willInitialize,
    willEnterForeground,
    willEnterBackground,
    willTerminate
}
