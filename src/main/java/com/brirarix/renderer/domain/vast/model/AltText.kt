/*
 * Holds one value that Jackson writes out as a CDATA section.
 */
package com.brirarix.renderer.domain.vast.model

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlCData

data class AltText(
        @JacksonXmlCData var value: String? = null
)
