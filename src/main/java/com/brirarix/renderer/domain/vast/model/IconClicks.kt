/*
 * Holds fallback images read from within an IconClickFallbackImages wrapper element; null if
 * absent.
 */
package com.brirarix.renderer.domain.vast.model

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper

data class IconClicks(
        @JacksonXmlElementWrapper(localName = "IconClickFallbackImages")
        var iconClickFallbackImages: List<IconClickFallbackImage>? = null
)
