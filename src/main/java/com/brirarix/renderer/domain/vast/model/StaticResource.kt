/*
 * Maps a VAST StaticResource element for Jackson XML, with its creativeType attribute and a text
 * body written out as CDATA.
 */
package com.brirarix.renderer.domain.vast.model

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlCData
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlText

/**
 * Both fields default to null, so a no-argument constructor exists.
 */
data class StaticResource(

    @JacksonXmlProperty(isAttribute = true, localName = "creativeType")
    val creativeType: String? = null,

    @JacksonXmlCData
    @JacksonXmlText
    var value: String? = null

)
