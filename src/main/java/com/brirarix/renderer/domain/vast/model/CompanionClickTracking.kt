/*
 * Maps the text content of a companion click-tracking XML element to value, and writes it back
 * inside a CDATA section.
 */
package com.brirarix.renderer.domain.vast.model

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlCData
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlText

data class CompanionClickTracking(
    @JacksonXmlCData
    @JacksonXmlText
    val value: String? = null
)
