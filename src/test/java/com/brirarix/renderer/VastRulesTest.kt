/*
 * Unit tests of the VAST parsing and tracking rules, run without a player. VastParser gets a
 * resolver lambda that returns XML for each wrapper tag URL. VastTracker gets an HttpTracker that
 * records every URL and then throws. The first test checks the wrapper-chain limit and how the
 * video creative is taken from the inline ad. The second feeds a sequence of progress points and
 * checks that each tracking URL fires once.
 */
package com.brirarix.renderer

import com.brirarix.renderer.domain.vast.VastListExtension
import com.brirarix.renderer.domain.vast.model.Tracking
import com.brirarix.renderer.domain.vast.parser.ResourceResolver
import com.brirarix.renderer.domain.vast.parser.VastParser
import com.brirarix.renderer.domain.vast.parser.VastXmlParser
import com.brirarix.renderer.domain.vast.tracker.HttpTracker
import com.brirarix.renderer.domain.vast.tracker.VastTracker
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.IOException

@RunWith(RobolectricTestRunner::class)
class VastRulesTest {
    /**
     * Impression and tag URL both carry n, so each resolved document can be told apart.
     */
    private fun wrapper(n: Int) = "<VAST version=\"3.0\"><Ad id=\"w$n\"><Wrapper><Impression><![CDATA[http://x/imp$n]]></Impression>" +
        "<VASTAdTagURI><![CDATA[http://x/tag$n]]></VASTAdTagURI></Wrapper></Ad></VAST>"

    // Indented over lines; the media URL's CDATA ends after a space and a line break.
    private val inline = """
        <VAST version="3.0">
          <Ad id="1">
            <InLine>
              <Impression><![CDATA[http://x/imp]]></Impression>
              <Creatives>
                <Creative>
                  <Linear skipoffset="00:01:05">
                    <Duration>00:02:00</Duration>
                    <MediaFiles>
                      <MediaFile type="video/mp4"><![CDATA[${"http://x/v.mp4 \n"}]]></MediaFile>
                    </MediaFiles>
                  </Linear>
                </Creative>
              </Creatives>
            </InLine>
          </Ad>
        </VAST>
    """.trimIndent()

    /**
     * The resolver is the parser's only route to further documents, so the lambda decides what
     * each wrapper tag returns.
     */
    private fun parser(resolve: (String) -> String) = VastParser(VastXmlParser(), object : ResourceResolver {
        override fun getResource(url: String) = resolve(url)
    })

    @Test
    fun wrappersAreFollowedUpToFiveDocumentsAndTheVideoComesFromTheInline() {
        val asked = mutableListOf<String>()
        // Every resolve returns another wrapper, so the chain never ends by itself. The parser
        // stops at 5 documents after asking for 4 tags, tag0 to tag3.
        val endless = parser { url -> asked += url; wrapper(asked.size) }.parse(wrapper(0))
        assertEquals(5, endless.size)
        assertEquals(listOf("http://x/tag0", "http://x/tag1", "http://x/tag2", "http://x/tag3"), asked)

        val chain = parser { inline }.parse(wrapper(0))
        val video = with(VastListExtension) { chain.toVideoCreative() }
        // The chain holds the wrapper plus the inline ad, 2 documents. The URL loses its trailing
        // space and line break, 00:02:00 becomes 120 seconds, skipoffset 00:01:05 becomes 65, and
        // the impression comes from the inline ad.
        assertEquals(2, chain.size)
        assertEquals("http://x/v.mp4", video.url)
        assertEquals(120, video.duration)
        assertEquals(65, video.skipOffset)
        assertEquals("http://x/imp", video.impression?.value)
    }

    @Test
    fun quartilesFireOncePerBandAndProgressAtItsSecondThoughCallsFail() {
        val called = mutableListOf<String>()
        val tracker = VastTracker(object : HttpTracker {
            override fun callHttp(url: String) {
                called += url
                // Every call throws, so the contents of called show that the tracker keeps firing
                // later events after failures.
                throw IOException("offline")
            }
        })
        // The last argument is the URL the tracker calls, so called reads as a list of event
        // names.
        val tracking = listOf("start", "firstQuartile", "midpoint", "thirdQuartile", "complete").map { Tracking(it, null, it) } +
            Tracking("progress", "00:00:02", "progress2") + Tracking("progress", "25%", "progress25") + Tracking("progress", null, "progressAny")
        // Traced: 0 percent fires start. 30 percent at second 2 fires progress2, then
        // firstQuartile. 55 fires midpoint, 80 fires thirdQuartile and 100 fires complete.
        // Repeated points fire nothing, and the 25% and offsetless progress entries never fire.
        listOf(0 to 0, 10 to 1, 30 to 2, 30 to 2, 55 to 3, 80 to 4, 100 to 5, 100 to 5).forEach { (percent, second) ->
            tracker.trackProgress(tracking, percent, second)
        }
        assertEquals(listOf("start", "progress2", "firstQuartile", "midpoint", "thirdQuartile", "complete"), called)
    }
}
