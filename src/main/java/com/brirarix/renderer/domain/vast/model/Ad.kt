/*
 * Binds an Ad XML element through Jackson, with id read as an attribute.
 */
package com.brirarix.renderer.domain.vast.model

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty

/**
 * If the InLine or Wrapper child is absent, that field stays null.
 */
data class Ad(
        @JacksonXmlProperty(isAttribute = true) var id: String? = null,
        @JacksonXmlProperty(localName = "InLine") var inline: Inline? = null,
        @JacksonXmlProperty(localName = "Wrapper") var wrapper: Wrapper? = null
)
