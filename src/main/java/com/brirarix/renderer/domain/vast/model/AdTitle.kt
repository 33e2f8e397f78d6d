/*
 * Single-field wrapper whose value Jackson writes inside a CDATA section.
 */
package com.brirarix.renderer.domain.vast.model

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlCData

data class AdTitle(
        @JacksonXmlCData var value: String? = null
)
