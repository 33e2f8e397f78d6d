/*
 * Maps an Inline ad element's children to typed fields by their XML names; each defaults to null,
 * so an absent child leaves its field null.
 */
package com.brirarix.renderer.domain.vast.model

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty

/**
 * Error and Impression are single objects, while Creatives and Extensions are read as lists;
 * equals and copy cover all nine fields.
 */
data class Inline(
        @JacksonXmlProperty(localName = "AdSystem")
        var adSystem: AdSystem? = null,
        @JacksonXmlProperty(localName = "Description")
        var description: Description? = null,
        @JacksonXmlProperty(localName = "Error")
        var error: Error? = null,
        @JacksonXmlProperty(localName = "Impression")
        var impression: Impression? = null,
        @JacksonXmlProperty(localName = "Pricing")
        var pricing: Pricing? = null,
        @JacksonXmlProperty(localName = "AdServingId")
        var adServingId: AdServingId? = null,
        @JacksonXmlProperty(localName = "AdTitle")
        var adTitle: AdTitle? = null,
        @JacksonXmlProperty(localName = "Creatives")
        var creatives: List<Creative>? = null,
        @JacksonXmlProperty(localName = "Extensions")
        var extensions: List<Extension>? = null
)
