/*
 * Maps an Impression element: its id attribute and its text content, written as plain text, not
 * CDATA.
 */
package com.brirarix.renderer.domain.vast.model

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlText

data class Impression(
        @JacksonXmlProperty(isAttribute = true, localName = "id")
        var id: String? = null,
        @JacksonXmlText
        var value: String? = null
)
