package com.brirarix.renderer.domain.vast.model

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlCData
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlText

/**
 * This tag can include information about the video in text, which could include HTML text.
 * If you use HTML text, include it within a CDATA block because angle brackets and
 * quotation marks are common in HTML.
 */
data class Description(
    @JacksonXmlCData
    @JacksonXmlText
    var value: String? = null
)
