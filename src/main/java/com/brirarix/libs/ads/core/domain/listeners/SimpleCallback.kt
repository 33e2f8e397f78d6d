package com.brirarix.libs.ads.core.domain.listeners

/**
 * Adapts a listener without arguments to [Callback]; the params are ignored.
 */
internal class SimpleCallback(val listener: () -> Unit) : Callback {
    /**
     * Works with zero params; whatever is passed never reaches the listener.
     */
    override fun call(vararg params: Any) {
        listener()
    }
}
