/*
 * Maps an Icon element's StaticResource and IconClicks children; either stays null when its
 * element is absent.
 */
package com.brirarix.renderer.domain.vast.model

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty

data class Icon(
        @JacksonXmlProperty(localName = "StaticResource")
        var staticResource: StaticResource? = null,
        @JacksonXmlProperty(localName = "IconClicks")
        var iconClicks: IconClicks? = null
)
