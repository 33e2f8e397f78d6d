/*
 * Binds a ClickTracking element with the same shape as ClickThrough: an id attribute plus text
 * content written as CDATA.
 */
package com.brirarix.renderer.domain.vast.model

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlCData
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlText

data class ClickTracking(
        @JacksonXmlProperty(isAttribute = true) var id: String? = null,
        @JacksonXmlText @JacksonXmlCData var value: String? = null
)
