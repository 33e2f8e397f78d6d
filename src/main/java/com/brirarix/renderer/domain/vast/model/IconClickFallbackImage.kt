/*
 * Maps a fallback image's AltText and StaticResource children; each is null when its element is
 * missing.
 */
package com.brirarix.renderer.domain.vast.model

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty

data class IconClickFallbackImage(
        @JacksonXmlProperty(localName = "AltText")
        var altText: AltText? = null,
        @JacksonXmlProperty(localName = "StaticResource")
        var staticResource: StaticResource? = null
)
