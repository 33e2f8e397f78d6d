package com.brirarix.renderer.infrastructure.mraid

/**
 * Named wrapper; each invoke calls callback once, adding no behaviour.
 */
internal class CloseForwarder(private val callback: () -> Unit) : () -> Unit {
    override fun invoke() = callback()
}
