/*
 * Maps one media file XML element: twelve attributes are bound by their XML names, and value is
 * marked for CDATA output.
 */
package com.brirarix.renderer.domain.vast.model

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlCData
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty

/**
 * Every field is a nullable String, including numeric ones such as bitrate, width and height and
 * flag-like ones such as scalable, so raw attribute text is kept unparsed and an absent attribute
 * stays null; callers must convert and range-check these values themselves.
 */
data class MediaFile(
    @JacksonXmlProperty(isAttribute = true, localName = "id") var id: String? = null,
    @JacksonXmlProperty(isAttribute = true, localName = "delivery") var delivery: String? = null,
    @JacksonXmlProperty(isAttribute = true, localName = "type") var type: String? = null,
    @JacksonXmlProperty(isAttribute = true, localName = "bitrate") var bitrate: String? = null,
    @JacksonXmlProperty(isAttribute = true, localName = "width") var width: String? = null,
    @JacksonXmlProperty(isAttribute = true, localName = "height") var height: String? = null,
    @JacksonXmlProperty(isAttribute = true, localName = "minBitrate") var minBitRate: String? = null,
    @JacksonXmlProperty(isAttribute = true, localName = "maxBitrate") var maxBitRate: String? = null,
    @JacksonXmlProperty(isAttribute = true, localName = "scalable") var scalable: String? = null,
    @JacksonXmlProperty(isAttribute = true, localName = "maintainAspectRatio") var maintainAspectRatio: String? = null,
    @JacksonXmlProperty(isAttribute = true, localName = "codec") var codec: String? = null,
    @JacksonXmlProperty(isAttribute = true, localName = "apiFramework") var apiFramework: String? = null,
    @JacksonXmlCData var value: String? = null
)
