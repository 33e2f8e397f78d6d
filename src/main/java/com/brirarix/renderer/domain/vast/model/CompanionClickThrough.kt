package com.brirarix.renderer.domain.vast.model

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlCData
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlText

/**
 * Holds the element's text as the destination URL; written back out inside a CDATA block.
 */
data class CompanionClickThrough(

    /**
     * The URL to open as destination page.
     */
    @JacksonXmlCData
    @JacksonXmlText
    val value: String? = null
)
