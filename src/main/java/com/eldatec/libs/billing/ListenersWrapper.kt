/*
 * Every method locks the wrapper, so add, remove and taking the snapshot never overlap.
 */
package com.eldatec.libs.billing

/**
 * The host's billing listeners. Null and repeated listeners are ignored; iteration runs over a
 * copy, so a listener may add or remove listeners from its callback.
 */
class ListenersWrapper : Iterable<BillingListener> {

    private val listeners = mutableListOf<BillingListener>()

    @Synchronized
    fun add(listener: BillingListener?) {
        if (listener != null && listener !in listeners) listeners.add(listener)
    }

    /**
     * False when the listener is null or was not registered.
     */
    @Synchronized
    fun remove(listener: BillingListener?): Boolean = listeners.remove(listener)

    @Synchronized
    override fun iterator(): Iterator<BillingListener> = listeners.toList().iterator()
}
