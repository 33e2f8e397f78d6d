/*
 * Maps a Linear XML element through Jackson annotations: skipoffset is read as an attribute, while
 * TrackingEvents, Duration, MediaFiles and VideoClicks are read as child elements.
 */
package com.brirarix.renderer.domain.vast.model

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty

/**
 * Only duration lacks a default, so every construction must supply it.
 */
data class Linear(
    @JacksonXmlProperty(isAttribute = true, localName = "skipoffset") var skipOffset: String? = null,
    @JacksonXmlProperty(localName = "TrackingEvents") var trackingEvents: List<Tracking>? = null,
    @JacksonXmlProperty(localName = "Duration") var duration: Duration,
    @JacksonXmlProperty(localName = "MediaFiles") var mediaFiles: List<MediaFile>? = null,
    @JacksonXmlProperty(localName = "VideoClicks") var videoClicks: VideoClicks? = null
)
