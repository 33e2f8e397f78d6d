/*
 * Declares a one-way HTTP call to a tracking URL that returns nothing.
 */
package com.brirarix.renderer.domain.vast.tracker

interface HttpTracker {
    fun callHttp(url: String)
}
