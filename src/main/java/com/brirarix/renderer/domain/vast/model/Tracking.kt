/*
 * Binds a VAST Tracking element. The event and offset values come from attributes, and the element
 * text becomes the value, written out as CDATA.
 */
package com.brirarix.renderer.domain.vast.model

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlCData
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlText

/**
 * Every field is nullable with a null default, so any attribute or the body may be absent.
 */
data class Tracking(
    @JacksonXmlProperty(isAttribute = true, localName = "event")
    var event: String? = null,

    @JacksonXmlProperty(isAttribute = true, localName = "offset")
    var offset: String? = null,

    @JacksonXmlCData
    @JacksonXmlText
    var value: String? = null

)
