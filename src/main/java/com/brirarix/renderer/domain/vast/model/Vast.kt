/*
 * Root of the model. Jackson maps the VAST element to this class, together with its version
 * attribute and an Ad child.
 */
package com.brirarix.renderer.domain.vast.model

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement

/**
 * The ad field holds a single Ad object rather than a list.
 */
@JacksonXmlRootElement(localName = "VAST")
data class Vast(
    @JacksonXmlProperty(isAttribute = true, localName = "version")
    var version: String? = null,

    @JacksonXmlProperty(localName = "Ad")
    var ad: Ad? = null
)
