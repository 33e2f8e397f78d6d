/*
 * Builds a Renderer for a payload and media type by handing both to Renderer.forType.
 */
package com.brirarix.libs.ads.core.generic

import android.content.Context
import com.brirarix.renderer.Renderer

class RendererFactory {
  fun create(payload: String, mediaType: Renderer.MediaType, context: Context): Renderer =
    Renderer.forType(payload, mediaType, context)
}
