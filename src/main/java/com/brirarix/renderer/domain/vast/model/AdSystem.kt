/*
 * Binds an AdSystem element: version comes from an attribute and value from the element's text
 * content.
 */
package com.brirarix.renderer.domain.vast.model

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlText

data class AdSystem(
        @JacksonXmlProperty(isAttribute = true) var version: String? = null,
        @JacksonXmlText var value: String? = null
)
