package com.brirarix.renderer.domain.vast.model

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty

/**
* The Companion element represents all additional companion ads assets that can accompany
* a linear video ad
*/
data class Companion(
    /**
     * A unique ID that is used to track the companion ad.
     */
    @JacksonXmlProperty(isAttribute = true) var id: String? = null,

    /**
     * The size of the creative in pixels.
     */
    @JacksonXmlProperty(isAttribute = true, localName = "width")
    val width: String? = null,

    @JacksonXmlProperty(isAttribute = true, localName = "height")
    val height: String? = null,

    /**
     * The expanded size of the creative in pixels.
     */
    @JacksonXmlProperty(isAttribute = true, localName = "expandedWidth")
    val expandedWidth: String? = null,

    @JacksonXmlProperty(isAttribute = true, localName = "assetWidth")
    val assetWidth: String? = null,

    @JacksonXmlProperty(isAttribute = true, localName = "assetHeight")
    val assetHeight: String? = null,

    @JacksonXmlProperty(isAttribute = true, localName = "expandedHeight")
    val expandedHeight: String? = null,

    @JacksonXmlProperty(localName = "StaticResource")
    val staticResource: StaticResource? = null,

    @JacksonXmlProperty(localName = "CompanionClickThrough")
    val companionClickThrough: CompanionClickThrough? = null,

    @JacksonXmlProperty(localName = "CompanionClickTracking")
    val companionClickTracking: CompanionClickTracking? = null,

    @JacksonXmlProperty(localName = "TrackingEvents")
    var trackingEvents: List<Tracking>? = null
)
