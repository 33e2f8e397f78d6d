package com.eldatec.libs.billing

/**
 * Should be used to define how to build the purchase payload.
 */
open class PayloadBuilder  {
    /**
     * Returning null means no payload entries; EMPTY keeps this default.
     */
    open fun onPayloadRequested(): Map<String, String>? = null
    companion object {
        @JvmField val EMPTY = PayloadBuilder()
    }
}
