/*
 * Binds a ClickThrough element: id is an XML attribute, and value is the element text, written
 * back as a CDATA section.
 */
package com.brirarix.renderer.domain.vast.model

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlCData
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlText

data class ClickThrough(
        @JacksonXmlProperty(isAttribute = true) var id: String? = null,
        @JacksonXmlText @JacksonXmlCData var value: String? = null
)
