/*
 * Declares the common ad-rendering contract and a factory that turns a payload string and a media
 * type into a concrete renderer. MediaType.from maps the incoming media-type and ad-type strings
 * to an enum value. forType then wires the renderer for that value with its web view or its
 * parser, source and tracker collaborators. Callers attach listeners and drive loading and showing
 * through the returned instance.
 */
package com.brirarix.renderer

import android.content.Context
import android.view.ViewGroup

import com.brirarix.renderer.domain.LogLevel
import com.brirarix.renderer.domain.Logger
import com.brirarix.renderer.domain.mraid.MraidBannerRenderer
import com.brirarix.renderer.domain.mraid.MraidRenderer
import com.brirarix.renderer.domain.vast.VastRenderer
import com.brirarix.renderer.domain.vast.parser.VastParser
import com.brirarix.renderer.domain.vast.parser.VastXmlParser
import com.brirarix.renderer.domain.vast.tracker.VastTracker
import com.brirarix.renderer.infrastructure.NoScrollWebViewBuilder
import com.brirarix.renderer.infrastructure.mraid.NativeMraidBannerWebView
import com.brirarix.renderer.infrastructure.mraid.NativeMraidWebView
import com.brirarix.renderer.infrastructure.vast.ImageDownloader
import com.brirarix.renderer.infrastructure.vast.VastSource
import com.brirarix.renderer.infrastructure.vast.parser.HttpResourceResolver
import com.brirarix.renderer.infrastructure.vast.tracker.OkHttpTracker

import java.util.Locale

import kotlinx.coroutines.Job

interface Renderer {

    fun setOnAdLoadedListener(callback: () -> Unit)
    fun setOnAdLoadFailedListener(callback: (error: Error) -> Unit)
    fun setOnAdShowStartedListener(callback: () -> Unit)
    fun setOnAdShowFailedListener(callback: (error: Error) -> Unit)
    fun setOnAdCompletedListener(callback: () -> Unit)
    fun setOnAdClickedListener(callback: () -> Unit)
    fun setOnAdClosedListener(callback: () -> Unit)

    fun hasLoaded(): Boolean
    fun load(): Job
    fun show()
    fun show(viewGroup: ViewGroup?): Boolean

    val logger: Logger

    companion object {
        /**
         * Builds a fresh renderer on each call and passes the same logLevel, INFO by default, to
         * every collaborator that takes one. The when covers every MediaType, so adding an enum
         * value requires a new branch here.
         */
        fun forType(
            payload: String,
            mediaType: MediaType,
            context: Context,
            logLevel: LogLevel = LogLevel.INFO
        ): Renderer {
            return when (mediaType) {
                // The MRAID web views are built from the application context, while the renderer
                // itself receives the context that was passed in.
                MediaType.MRAID_BANNER -> MraidBannerRenderer(context, payload, NativeMraidBannerWebView(NoScrollWebViewBuilder(context.applicationContext)), logLevel)
                MediaType.MRAID -> MraidRenderer(context, payload, NativeMraidWebView(NoScrollWebViewBuilder(context.applicationContext)), logLevel)
                MediaType.VAST -> {
                    // VAST pairs an XML parser with an HTTP resource resolver, and gets an
                    // image-downloading source and an OkHttp-backed tracker.
                    val mediaParser = VastParser(VastXmlParser(), HttpResourceResolver())
                    VastRenderer(mediaParser, payload, VastSource(context, ImageDownloader()), VastTracker(OkHttpTracker(), logLevel), logLevel = logLevel)
                }
            }
        }
    }

    enum class MediaType {
        MRAID_BANNER,
        MRAID,
        VAST;

        companion object {
            /**
             * Matching ignores case and uses the default locale. For example, ("MRAID", "Banner")
             * gives MRAID_BANNER, ("mraid", "interstitial") gives MRAID, and ("vast", anything)
             * gives VAST.
             */
            fun from(mediaTypeStr: String, adTypeStr: String): MediaType {
                // This banner check must run first, because the when below would return MRAID for
                // every mraid input.
                if (mediaTypeStr.lowercase(Locale.getDefault()) == "mraid" && adTypeStr.lowercase(Locale.getDefault()) == "banner") {
                    return MediaType.MRAID_BANNER
                }
                // Any other media type string, including an empty one, throws a RuntimeException,
                // so callers must handle unknown types.
                return when (mediaTypeStr.lowercase(Locale.getDefault())) {
                    "mraid" -> MediaType.MRAID
                    "vast" -> MediaType.VAST
                    else -> throw RuntimeException("Invalid media type.")
                }
            }
        }
    }
}
