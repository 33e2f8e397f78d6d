/*
 * Process-wide registry that maps string ids to renderers. Putting an existing id replaces the
 * earlier renderer, and get returns null for an unknown id.
 */
package com.brirarix.renderer.domain

import com.brirarix.renderer.Renderer

object RendererLocator {
    var renderers: MutableMap<String, Renderer> = mutableMapOf()

    fun put(id: String, renderer: Renderer) {
        renderers[id] = renderer
    }

    fun get(id: String): Renderer? {
        return renderers[id]
    }

    fun remove(id: String) {
        renderers.remove(id)
    }
}
