/*
 * Holds an Error element's text content; serialization writes it inside a CDATA section.
 */
package com.brirarix.renderer.domain.vast.model

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlCData
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlText

data class Error(
        @JacksonXmlCData
        @JacksonXmlText
        var value: String? = null
)
