/*
 * Turns parsed VAST documents into what the renderer shows. toVideoCreative takes the first inline
 * ad's first linear creative and that creative's first media file. It converts HH:mm:ss times to
 * seconds and throws when a required part is missing. toCompanionCreativeOrNull returns null
 * instead of throwing.
 */
package com.brirarix.renderer.domain.vast

import com.brirarix.renderer.domain.vast.model.Companion
import com.brirarix.renderer.domain.vast.model.Creative
import com.brirarix.renderer.domain.vast.model.Inline
import com.brirarix.renderer.domain.vast.model.Linear
import com.brirarix.renderer.domain.vast.model.MediaFile
import com.brirarix.renderer.domain.vast.model.Vast

import java.text.SimpleDateFormat
import java.util.Date

internal object VastListExtension {
    fun List<Vast>.toVideoCreative(): VideoCreative {
        val linear = this.findLinear() ?: throw RuntimeException("Video linear creative not found on VAST")
        val mediaFile = linear.mediaFiles?.findBestMediaFile() ?: throw RuntimeException("Video media file creative not found on VAST")

        val url = mediaFile.value ?: throw RuntimeException("Video media file creative not found on VAST")
        val duration = linear.duration
        val tracking = linear.trackingEvents
        // The impression comes from the same inline ad as the linear.
        val impression = this.firstNotNullOfOrNull { it.ad?.inline }?.impression

        val videoClicks = linear.videoClicks

        val formatter = SimpleDateFormat("HH:mm:ss")
        // Example: "00:01:30" gives 0*3600 + 1*60 + 30 = 90 seconds; text that does not match the
        // pattern makes parse throw ParseException.
        val total = formatter.parse(duration.value).totalSeconds()
        // Null when the linear has no skipOffset; otherwise it is parsed with the same pattern as
        // the duration.
        val skipOffset = linear.skipOffset?.let { formatter.parse(it)?.totalSeconds() }

        return VideoCreative(url, total, skipOffset, tracking, impression, videoClicks)
    }

    fun List<Vast>.toCompanionCreativeOrNull(): CompanionCreative? {
        val companionFile: Companion = this.findCompanionFile() ?: return null

        val url = companionFile.staticResource?.value ?: return null

        val tracking = companionFile.trackingEvents
        val clickThrough = companionFile.companionClickThrough
        val clickTracking = companionFile.companionClickTracking

        return CompanionCreative(url, tracking, clickThrough, clickTracking)
    }

    // Converts a parsed "HH:mm:ss" time into its total number of seconds
    private fun Date.totalSeconds(): Int = hours * 3600 + minutes * 60 + seconds

    /**
     * Only the first VAST with an inline ad is searched, so a later ad's linear is not reached.
     */
    private fun List<Vast>.findLinear(): Linear? {
        this.forEach { vast ->
            vast.ad?.inline?.let { return findLinear(it) }
        }
        return null
    }

    private fun findLinear(inline: Inline): Linear? {
        inline.creatives.orEmpty().forEach { creative ->
            creative.linear?.let {
                return it
            }
        }
        return null
    }

    /**
     * An empty list makes first() throw NoSuchElementException.
     */
    private fun List<MediaFile>.findBestMediaFile() : MediaFile {
        return this.first()
    }

    private fun List<Vast>.findCompanionFile(): Companion? {
        // The first ad that has creatives decides the result, wrapper before inline
        this.forEach { vast ->
            vast.ad?.wrapper?.creatives?.let { return findCompanion(it) }
            vast.ad?.inline?.creatives?.let { return findCompanion(it) }
        }
        return null
    }

    /**
     * Returns the first companion of the first creative with a non-null companionAds list, or null
     * when that list is empty.
     */
    private fun findCompanion(creatives: List<Creative>): Companion? {
        creatives.forEach {
            it.companionAds?.let { companionAds -> return companionAds.firstOrNull() }
        }
        return null
    }
}
