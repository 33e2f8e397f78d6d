package com.eldatec.libs.billing

/**
 * Should be used to define how to get the 'Player ID', which is, the data used to identify the player on each purchase
 */
open class CustomPlayerIdProvider {
    /**
     * Returning null means no custom player ID; EMPTY keeps this default.
     */
    open fun onCustomPlayerIdRequested(): String? = null
    companion object {
        @JvmField val EMPTY = CustomPlayerIdProvider()
    }
}
