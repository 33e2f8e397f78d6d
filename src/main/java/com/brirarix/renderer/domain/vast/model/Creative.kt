package com.brirarix.renderer.domain.vast.model

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty

/**
* Container for the URL of the associated media file or executable asset,
* as well as all other associated creative elements.
*/
data class Creative(
    /**
     * A unique ID for the creative.
     */
    @JacksonXmlProperty(isAttribute = true, localName = "id") var id: String? = null,

    @JacksonXmlProperty(isAttribute = true, localName = "sequence") var sequence: String? = null,

    @JacksonXmlProperty(isAttribute = true, localName = "adID") var adId: String? = null,

    @JacksonXmlProperty(localName = "Linear") var linear: Linear? = null,

    @JacksonXmlProperty(localName = "CompanionAds") var companionAds: List<Companion>? = null,

    @JacksonXmlProperty(localName = "UniversalAdID") var universalAdID: UniversalAdID? = null
)
