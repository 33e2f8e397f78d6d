/*
 * Binds a VideoClicks element: one ClickThrough and any number of ClickTracking entries.
 */
package com.brirarix.renderer.domain.vast.model

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty

/**
 * Setting useWrapping to false lets repeated ClickTracking elements sit directly under
 * VideoClicks, with no extra wrapper element.
 */
data class VideoClicks(
    @JacksonXmlProperty(localName = "ClickThrough")
    var clickThrough: ClickThrough? = null,

    @JacksonXmlProperty(localName = "ClickTracking")
    @JacksonXmlElementWrapper(useWrapping = false)
    var clickTracking: List<ClickTracking>? = null
)
