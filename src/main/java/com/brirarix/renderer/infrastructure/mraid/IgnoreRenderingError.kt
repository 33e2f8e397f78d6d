package com.brirarix.renderer.infrastructure.mraid

/**
 * Drops every rendering error, so render-process loss goes unreported.
 */
internal object IgnoreRenderingError : (Throwable) -> Unit {
    override fun invoke(e: Throwable) {}
}
