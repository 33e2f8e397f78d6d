package com.brirarix.renderer.infrastructure.mraid

/**
 * Named wrapper passing each clicked URL unchanged to callback.
 */
internal class ClickLinkForwarder(private val callback: (url: String) -> Unit) : (String) -> Unit {
    override fun invoke(url: String) = callback(url)
}
