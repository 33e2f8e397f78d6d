/*
 * Binds a UniversalAdID element: idRegistry comes from its attribute and the identifier from its
 * text.
 */
package com.brirarix.renderer.domain.vast.model

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlText

/**
 * Unlike its siblings, this is a plain class, so equality is by reference.
 */
class UniversalAdID(
    @JacksonXmlProperty(isAttribute = true, localName = "idRegistry")
    var idRegistry: String? = null,
    @JacksonXmlText
    var value: String? = null
)
