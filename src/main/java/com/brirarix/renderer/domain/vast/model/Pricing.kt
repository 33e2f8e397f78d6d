/*
 * Maps a Pricing element: model and currency come from attributes, and value holds the element's
 * own text, written out as CDATA.
 */
package com.brirarix.renderer.domain.vast.model

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlCData
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlText

/**
 * Every parameter defaults to null, so Pricing() is valid and any missing part stays null.
 */
data class Pricing(
    @JacksonXmlProperty(isAttribute = true, localName = "model") var model: String? = null,
    @JacksonXmlProperty(isAttribute = true, localName = "currency") var currency: String? = null,
    @JacksonXmlCData @JacksonXmlText var value: String? = null
)
