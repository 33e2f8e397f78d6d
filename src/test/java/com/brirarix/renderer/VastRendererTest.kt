/*
 * End-to-end Robolectric tests of the VAST renderer. Each test builds VAST XML pointing at a
 * TestServer, then loads and shows it through Renderer.forType. It starts the launched player
 * activities by hand and moves the main looper clock to play the video. Recorded callback names
 * and the server's hit list are compared with the expected order, which is why every tracking URL
 * has its own path. A paused Choreographer keeps virtual time under the test's control, moved on
 * one second at a time.
 */
package com.brirarix.renderer

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.os.Looper
import android.view.View
import com.brirarix.renderer.Renderer.MediaType
import com.brirarix.renderer.domain.vast.views.CompanionPlayerActivity
import com.brirarix.renderer.domain.vast.views.VastVideoPlayerActivity
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class VastRendererTest {
    private val host = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val events = mutableListOf<String>()
    /**
     * The served MP4 declares 4 seconds, matching the Duration in vast(), and the PNG is the end
     * card image.
     */
    private val server = TestServer(mapOf("/v.mp4" to mp4(seconds = 4), "/c.png" to png()))
    private val base = server.base
    /**
     * Each tracking event points at a path named after it, plus a 3-second progress event on
     * /progress3, so a hit names the event that fired.
     */
    private val tracking = listOf("start", "firstQuartile", "midpoint", "thirdQuartile", "complete", "skip", "pause", "resume")
        .joinToString("") { "<Tracking event=\"$it\"><![CDATA[$base/$it]]></Tracking>" } +
        "<Tracking event=\"progress\" offset=\"00:00:03\"><![CDATA[$base/progress3]]></Tracking>"
    private val companion = "<Creative><CompanionAds><Companion width=\"320\" height=\"480\">" +
        "<StaticResource creativeType=\"image/png\"><![CDATA[$base/c.png]]></StaticResource>" +
        "<CompanionClickThrough><![CDATA[https://example.com/endcard]]></CompanionClickThrough>" +
        "<TrackingEvents><Tracking event=\"creativeView\"><![CDATA[$base/endcardView]]></Tracking>" +
        "<Tracking event=\"close\"><![CDATA[$base/endcardClose]]></Tracking></TrackingEvents></Companion></CompanionAds></Creative>"

    /**
     * Passing endCard as an empty string drops the companion creative and leaves a video-only ad.
     * The media argument changes the file path; for example, /missing.mp4 gets a 404.
     */
    private fun vast(media: String = "/v.mp4", endCard: String = companion) =
        "<VAST version=\"3.0\"><Ad id=\"1\"><InLine><AdSystem>test</AdSystem><AdTitle>t</AdTitle>" +
            "<Impression id=\"i\"><![CDATA[$base/impression]]></Impression><Creatives><Creative id=\"c1\">" +
            "<Linear skipoffset=\"00:00:02\"><Duration>00:00:04</Duration><TrackingEvents>$tracking</TrackingEvents>" +
            "<VideoClicks><ClickThrough><![CDATA[https://example.com/landing]]></ClickThrough>" +
            "<ClickTracking><![CDATA[$base/click]]></ClickTracking></VideoClicks><MediaFiles>" +
            "<MediaFile delivery=\"progressive\" type=\"video/mp4\" width=\"640\" height=\"360\"><![CDATA[$base$media]]></MediaFile>" +
            "</MediaFiles></Linear></Creative>$endCard</Creatives></InLine></Ad></VAST>"

    @Before
    fun pauseFrames() {
        // Otherwise the progress bar's animation frames move the clock on, and the video with it.
        ShadowChoreographer.setPaused(true)
    }

    @After
    fun stop() = server.close()

    /**
     * Loads the ad, checks that only loaded fired, shows it, then drains every activity started
     * from the host so the tests can pick intents by class.
     */
    private fun shown(payload: String): List<Intent> {
        val renderer = Renderer.forType(payload, MediaType.VAST, host).recordInto(events)
        awaitJob(renderer.load())
        assertEquals(listOf("loaded"), events)
        renderer.show()
        // generateSequence stops at the first null from nextStartedActivity.
        return generateSequence { shadowOf(host).nextStartedActivity }.toList()
    }

    /**
     * single fails the test unless exactly one intent targets the video player.
     */
    private fun play(intents: List<Intent>) = Robolectric.buildActivity(
        VastVideoPlayerActivity::class.java,
        intents.single { it.component!!.className == VastVideoPlayerActivity::class.java.name }
    ).setup()

    /** Second by second, as the clock runs in playback. */
    private fun advance(seconds: Int) = repeat(seconds) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)) }

    @Test
    fun videoPlaysToTheEndThenTheEndCardClosesTheAd() {
        val intents = shown(vast())
        val video = play(intents)
        // Five one-second steps pass the 4-second duration, so the player finishes and reports
        // completed.
        advance(5)
        assertTrue(video.get().isFinishing)
        assertEquals(listOf("loaded", "started", "completed"), events)

        val endCard = Robolectric.buildActivity(
            CompanionPlayerActivity::class.java,
            intents.single { it.component!!.className == CompanionPlayerActivity::class.java.name }
        ).setup()
        // closed fires only when the end card is dismissed, after completed.
        endCard.get().findViewById<View>(R.id.close_button).performClick()
        assertTrue(endCard.get().isFinishing)
        assertEquals(listOf("loaded", "started", "completed", "closed"), events)

        val fired = listOf("/impression", "/start", "/firstQuartile", "/midpoint", "/thirdQuartile", "/complete", "/progress3", "/endcardView", "/endcardClose")
        server.awaitHits(*fired.toTypedArray())
        // The short pause lets any late duplicate hit arrive before the exactly-once counts are
        // checked.
        Thread.sleep(100)
        fired.forEach { path -> assertEquals(path, 1, server.hits.count { it == path }) }
        // No skip, pause or click happened in this run, so those URLs must stay unrequested.
        assertFalse(server.hits.any { it == "/skip" || it == "/pause" || it == "/click" })
    }

    @Test
    fun skipButtonShowsAtTheOffsetAndSkipClosesWithoutCompleting() {
        val video = play(shown(vast(endCard = "")))
        val skip = video.get().findViewById<View>(R.id.close_button)
        // At 1 second the 2-second skipoffset has not been reached, so the button stays hidden.
        advance(1)
        assertEquals(View.GONE, skip.visibility)

        // Tapping the video opens the click-through URL and fires /click. The pause and resume
        // that follow fire the /pause and /resume tracking.
        video.get().findViewById<View>(R.id.video_view_container).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("https://example.com/landing", shadowOf(video.get()).nextStartedActivity.dataString)
        video.pause().resume()

        // One more second reaches the 2-second skipoffset, so the button shows.
        advance(1)
        assertEquals(View.VISIBLE, skip.visibility)
        skip.performClick()
        assertTrue(video.get().isFinishing)
        // Skipping reports closed without completed.
        assertEquals(listOf("loaded", "started", "clicked", "closed"), events)
        server.awaitHits("/click", "/pause", "/resume", "/skip")
        assertFalse(server.hits.contains("/complete"))
    }

    @Test
    fun missingMediaFailsTheLoad() {
        // The server answers 404 for /missing paths, so fetching the media fails and the load
        // reports loadFailed.
        val renderer = Renderer.forType(vast(media = "/missing.mp4"), MediaType.VAST, host).recordInto(events)
        awaitJob(renderer.load())
        assertEquals(listOf("loadFailed"), events)
        assertFalse(renderer.hasLoaded())
    }

    private companion object {
        /** An MP4 reduced to its movie header: timescale 1000, the given duration. */
        fun mp4(seconds: Int): ByteArray = ByteBuffer.allocate(36).apply {
            putInt(36).put("moov".toByteArray()).putInt(28).put("mvhd".toByteArray())
            putInt(0).putInt(0).putInt(0).putInt(1000).putInt(seconds * 1000)
        }.array()

        /**
         * A 4 by 4 bitmap compressed to PNG gives the companion a decodable image.
         */
        fun png(): ByteArray = ByteArrayOutputStream().also {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
    }
}
