/*
 * Robolectric tests of the analytics manager. Sessions and events are written through TopazClient
 * into a store file in filesDir, header modifiers and listeners see each event, and
 * AnalyticsInfoRetriever keeps the usage counters. Further tests check that a lifecycle tracker
 * opens and closes a session with the process lifecycle, and that granting GDPR consent sends a
 * consent event. TopazClient keeps static state, so it is reset by reflection before each test.
 */
package com.eldatec.libs.analytics

import android.app.Activity
import android.content.Context
import androidx.lifecycle.ProcessLifecycleOwner
import com.brirarix.libs.analytics.AnalyticsInfoRetriever
import com.eldatec.libs.gdpr.GDPRHelper
import com.localytics.android.TopazClient
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import com.brirarix.libs.analytics.AnalyticsManager as SdkAnalyticsManager

@RunWith(RobolectricTestRunner::class)
class AnalyticsManagerTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val seen = mutableListOf<String>()
    /**
     * Events are recorded as the name followed by the params map's toString, for example
     * IAP_01{sku=gold}.
     */
    private val listener = object : AnalyticsListener() {
        override fun onSessionStarted() { seen += "start" }
        override fun onSessionEnded() { seen += "end" }
        override fun onEventPosted(name: String, params: Map<String, String>, unique: Boolean) {
            seen += "$name$params"
        }
    }

    @Before
    fun forgetTopazClient() {
        // TopazClient is process-wide; a test's application is new, so start it afresh.
        val field = { name: String -> TopazClient::class.java.getDeclaredField(name).apply { isAccessible = true } }
        // These static fields are set to null and the pending list is cleared. The names must
        // match TopazClient's declared fields, or getDeclaredField throws.
        listOf("context", "sessionId", "headerCreator").forEach { field(it).set(null, null) }
        (field("pending").get(null) as MutableList<*>).clear()
    }

    @Test
    fun sessionsAndEventsReachTopazStoreWithHeaderAndListeners() {
        // This test uses the aliased SDK class; the other tests use the AnalyticsManager of this
        // package.
        val manager = SdkAnalyticsManager.init(context, "app-1").withTopaz(true).finishInit()
        manager.addListener(listener)
        var paying = false
        manager.addHeaderModifier(object : AnalyticsHeaderModifier {
            override fun editHeader(header: MutableMap<String, String>) {
                // paying is read each time a header is built, so the IAP_01 record, sent after
                // paying became true, carries "true".
                header["is_paying_user"] = paying.toString()
            }
        })

        // Sent before any session, this event is held and stored once the session starts, so it
        // shares that session's id.
        manager.sendEvent("early", emptyMap())
        manager.startSession(context)
        paying = true
        manager.sendEvent("IAP_01", mapOf("sku" to "gold"))
        manager.endSession(context)
        manager.startSession(context)
        manager.sendEvent("later", emptyMap())

        // The store holds one JSON object per line, in send order.
        val records = File(context.filesDir, TopazClient.STORE_FILE).readLines().map { JSONObject(it) }
        assertEquals(listOf("early", "IAP_01", "later"), records.map { it.getString("name") })
        val header = records[1].getJSONObject("header")
        assertEquals("app-1", header.getString("app_id"))
        assertEquals("true", header.getString("is_paying_user"))
        assertEquals("GOOGLE", header.getString("platform"))
        assertEquals("gold", records[1].getJSONObject("attributes").getString("sku"))
        // An event sent before the first session waits and is stored with it.
        assertEquals(header.getString("session_id"), records[0].getJSONObject("header").getString("session_id"))
        // The session started after endSession gets a new id.
        assertNotEquals(header.getString("session_id"), records[2].getJSONObject("header").getString("session_id"))
        // Listeners see early when it is sent, before start, even though its store write waits for
        // the session.
        assertEquals(listOf("early{}", "start", "IAP_01{sku=gold}", "end", "start", "later{}"), seen)

        // Two startSession calls give a session count of 2, and all activity fell within one day.
        assertEquals("2", AnalyticsInfoRetriever.getSessionCount(context))
        assertEquals("1", AnalyticsInfoRetriever.getDaysActive(context))
        assertEquals(false, AnalyticsInfoRetriever.isFirstRun(context))
        assertTrue(AnalyticsInfoRetriever.isFirstInstall(context))
        assertEquals(36, AnalyticsInfoRetriever.getFirstInstallId(context).length)
        assertEquals(AnalyticsInfoRetriever.getActivationDate(context), AnalyticsInfoRetriever.getLastAccessDate(context))
    }

    @Test
    fun lifecycleStartAndStopOpenAndCloseSessions() {
        val manager = AnalyticsManager.init(context, "app-1").withTopaz(false).finishInit()
        manager.addListener(listener)
        val lifecycle = ProcessLifecycleOwner.get().lifecycle
        val tracker = AnalyticsLifecycleTracker(manager, context)
        // Bound as a host does in its Activity's onCreate, before that Activity starts
        val activity = Robolectric.buildActivity(Activity::class.java).create()
        // Bound while the activity is only created, so that activity's start is what moves the
        // process lifecycle to started.
        tracker.bindToLifecycle(lifecycle)

        activity.start().resume().pause().stop()
        // After unbinding, the second start changes the lifecycle again but adds nothing to seen.
        tracker.unbindFromLifecycle(lifecycle)
        activity.start()

        // Exactly one session opened and closed, because the second start came after unbinding.
        assertEquals(listOf("start", "end"), seen)
    }

    @Test
    fun grantedConsentSendsTheConsentEvent() {
        val manager = AnalyticsManager.init(context, "app-1").withTopaz(false).finishInit()
        manager.addListener(listener)
        val gdpr = GDPRHelper.Builder(context).build()
        // subscribe connects consent changes in gdpr to the manager.
        AnalyticsGDPRSubscriber.subscribe(manager, gdpr)

        gdpr.revokeConsent()
        gdpr.grantConsent()

        // Only the grant sends an event; the revoke before it sends none.
        assertEquals(listOf("UserDataConsent{type=AdvertisingIDForTargetedAds}"), seen)
    }
}
