/*
 * Holds the VASTAdTagURI content of a Wrapper, marked for CDATA output.
 */
package com.brirarix.renderer.domain.vast.model

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlCData

data class VASTAdTagURI(
    @JacksonXmlCData
    var value: String? = null
)
