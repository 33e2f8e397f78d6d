/*
 * Drives the MRAID renderer under Robolectric. Loading writes the JS facade followed by the
 * creative into a web view. Showing an interstitial starts MraidWebViewActivity and moves the web
 * view into it, while a banner show puts the web view in a caller's container. The creative's
 * bridge calls are turned into link intents and renderer events. Every event the renderer reports
 * is recorded by name into events, so each test checks both the order and the count.
 */
package com.brirarix.renderer

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.webkit.WebView
import android.widget.FrameLayout
import com.brirarix.renderer.Renderer.MediaType
import com.brirarix.renderer.domain.RendererLocator
import com.brirarix.renderer.domain.mraid.MraidRenderer
import com.brirarix.renderer.domain.mraid.views.MraidWebViewActivity
import com.brirarix.renderer.infrastructure.mraid.JsAdInterface
import com.brirarix.renderer.infrastructure.mraid.JsFacade
import com.brirarix.renderer.infrastructure.mraid.NativeMraidWebView
import com.brirarix.stubs.web.LoadingWebViewShadow
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow

@RunWith(RobolectricTestRunner::class)
class MraidRendererTest {
    /**
     * setup() runs the host activity through create, start and resume, so it can start other
     * activities.
     */
    private val host = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val events = mutableListOf<String>()
    private val payload = "<div onclick=\"mraid.open('https://example.com/landing')\">ad</div>"

    /**
     * The renderer is cast to MraidRenderer; a media type served by another renderer would fail
     * here. awaitJob waits for loading to finish.
     */
    private fun loaded(mediaType: MediaType): MraidRenderer {
        val renderer = Renderer.forType(payload, mediaType, host).recordInto(events) as MraidRenderer
        awaitJob(renderer.load())
        return renderer
    }

    private fun webViewOf(renderer: MraidRenderer): WebView = (renderer.webView as NativeMraidWebView).webView!!

    /**
     * Runs the tasks posted to the main looper. It is needed after actions that post their work
     * instead of doing it at once.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun interstitialShowsInItsActivityAndTheCreativesCloseReachesTheListeners() {
        val renderer = loaded(MediaType.MRAID)
        val webView = webViewOf(renderer)
        val engine = Shadow.extract<LoadingWebViewShadow>(webView)
        // The loaded page is the facade script with the payload right after it.
        assertEquals(JsFacade.facade + payload, engine.lastLoadDataWithBaseURL.data)
        assertEquals(listOf("loaded"), events)

        renderer.show()
        // Robolectric does not launch activities. The test builds MraidWebViewActivity from the
        // intent the host just started.
        val activity = Robolectric.buildActivity(MraidWebViewActivity::class.java, shadowOf(host).nextStartedActivity).setup()
        idle()
        assertSame(activity.get().window.decorView, webView.rootView)
        // Once shown, the page gets ready and then stateChange 'default', in that order.
        assertEquals(
            listOf("javascript:mraid.call('ready', undefined);", "javascript:mraid.call('stateChange', 'default');"),
            engine.scripts
        )

        // The creative calls the bridge registered under the name the facade uses.
        val bridge = engine.getJavascriptInterface(JsFacade.className) as JsAdInterface
        assertEquals("default", bridge.getState())
        // The bridge's open starts an ACTION_VIEW intent from the showing activity for the given
        // link.
        bridge.open("https://example.com/landing")
        idle()
        val link = shadowOf(activity.get()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, link.action)
        assertEquals("https://example.com/landing", link.dataString)

        // close finishes the activity. Driving the rest of its lifecycle emits completed and
        // closed, destroys the web view and removes the renderer from RendererLocator under its
        // html.
        bridge.close()
        idle()
        assertTrue(activity.get().isFinishing)
        activity.pause().stop().destroy()
        assertEquals(listOf("loaded", "started", "clicked", "completed", "closed"), events)
        assertTrue(engine.wasDestroyCalled())
        assertNull(RendererLocator.get(renderer.html))
        // Shown once: a second show fails.
        renderer.show()
        assertEquals("showFailed", events.last())
    }

    @Test
    fun bannerShowsInItsContainerAndOpensLinksOutside() {
        val renderer = loaded(MediaType.from("MRAID", "Banner"))
        // A banner needs a container: show(null) returns false and reports showFailed.
        assertFalse(renderer.show(null))
        assertEquals(listOf("loaded", "showFailed"), events)

        val container = FrameLayout(host)
        assertTrue(renderer.show(container))
        idle()
        val webView = webViewOf(renderer)
        assertSame(container, webView.parent)
        assertEquals(listOf("loaded", "showFailed", "started"), events)

        val engine = Shadow.extract<LoadingWebViewShadow>(webView)
        // Returning true means the web view does not load the link itself; the host starts an
        // activity for it.
        assertTrue(engine.webViewClient.shouldOverrideUrlLoading(webView, "market://details?id=x"))
        idle()
        assertEquals("market://details?id=x", shadowOf(host).nextStartedActivity.dataString)
        (engine.getJavascriptInterface(JsFacade.className) as JsAdInterface).open("https://example.com/landing")
        idle()
        assertEquals("https://example.com/landing", shadowOf(host).nextStartedActivity.dataString)
    }

    @Test
    fun mediaTypeMapsCaseInsensitivelyAndBannerOnlyForMraid() {
        // Matching ignores case. Only MRAID has a banner variant, VAST ignores the format, and an
        // unknown type throws.
        assertEquals(MediaType.MRAID_BANNER, MediaType.from("MRAID", "Banner"))
        assertEquals(MediaType.MRAID, MediaType.from("mraid", "interstitial"))
        assertEquals(MediaType.VAST, MediaType.from("Vast", "banner"))
        assertThrows(RuntimeException::class.java) { MediaType.from("html", "banner") }
    }
}
