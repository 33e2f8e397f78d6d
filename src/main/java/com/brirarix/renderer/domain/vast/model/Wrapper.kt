/*
 * Models a VAST Wrapper ad, which points to another ad tag through VASTAdTagURI and carries its
 * own impression, creatives and extensions.
 */
package com.brirarix.renderer.domain.vast.model

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty

/**
 * The impression and vastAdTagURI fields have no defaults and are non-null, so they must be
 * supplied. Under default wrapping, the Creatives and Extensions elements wrap their lists.
 */
data class Wrapper(
    @JacksonXmlProperty(localName = "AdSystem")
    var adSystem: AdSystem? = null,

    @JacksonXmlProperty(localName = "Error")
    var error: Error? = null,

    @JacksonXmlProperty(localName = "Impression")
    var impression: Impression,

    @JacksonXmlProperty(localName = "VASTAdTagURI")
    var vastAdTagURI: VASTAdTagURI,

    @JacksonXmlProperty(localName = "Creatives")
    var creatives: List<Creative>? = null,

    @JacksonXmlProperty(localName = "Extensions")
    var extensions: List<Extension>? = null
)
