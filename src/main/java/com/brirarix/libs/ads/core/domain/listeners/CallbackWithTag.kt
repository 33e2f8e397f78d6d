package com.brirarix.libs.ads.core.domain.listeners

/**
 * Adapts a listener that takes a tag to [Callback]; the first param is passed on as the tag.
 */
internal class CallbackWithTag(val listener: (String?) -> Unit) : Callback {
    /**
     * Needs at least one param, or params[0] throws; extra params are ignored.
     */
    override fun call(vararg params: Any) {
        listener(params[0]?.toString())
    }
}
