/*
 * Holds the element's text content directly, with no attributes or children.
 */
package com.brirarix.renderer.domain.vast.model

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlText

data class AdServingId(
        @JacksonXmlText var value: String? = null
)
