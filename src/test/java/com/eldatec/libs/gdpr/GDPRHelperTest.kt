/*
 * Checks when GDPRHelper asks for consent, taking the default locale's country and the
 * limit_ad_tracking secure setting as inputs. Every listener and callback call is recorded, in
 * order, in the one list seen. build() sets the country before the helper exists and returns only
 * after the first report, so each test starts settled, and the locale is restored after each test.
 * In France consent is asked, granted and revoked, and a later helper reads the revoked state
 * back. In the US, or in Germany with ad tracking limited, consent resolves at once as not
 * applicable.
 */
package com.eldatec.libs.gdpr

import android.content.Context
import android.os.Looper
import android.provider.Settings
import com.eldatec.libs.gdpr.GDPRHelper.ConsentStatus
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class GDPRHelperTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val defaultLocale = Locale.getDefault()
    private val seen = mutableListOf<String>()
    private val listener = object : OnShouldAskForConsentListener {
        override fun gdprConsentStatusUpdated(consentStatus: ConsentStatus) { seen += "status $consentStatus" }
        override fun shouldAskForConsentUpdated(shouldAsk: Boolean) { seen += "ask $shouldAsk" }
    }
    private val callback = object : OnConsentResolvedCallback {
        override fun onConsentResolved(status: ConsentStatus?) { seen += "resolved $status" }
    }

    @After
    fun restoreLocale() = Locale.setDefault(defaultLocale)

    private fun build(country: String): GDPRHelper {
        Locale.setDefault(Locale("fr", country))
        val builder = GDPRHelper.Builder(context)
        builder.addListener(listener)
        builder.addOnConsentResolvedCallback(callback)
        return builder.build().also { awaitAdId() }
    }

    /** The ad id is read on a worker thread that reports back on the main looper. */
    private fun awaitAdId() {
        // Counts from the current size, so the wait ends at the first new entry of any kind, not
        // at a particular one.
        val start = seen.size
        // Gives up after five seconds without failing; the assertions that follow then show what
        // never arrived.
        val deadline = System.currentTimeMillis() + 5000
        while (seen.size == start && System.currentTimeMillis() < deadline) {
            Thread.sleep(10)
            // Runs what is queued on the main looper, so a report posted there is delivered while
            // the test thread waits.
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    @Test
    fun inGdprCountryConsentIsAskedThenGrantedRevokedAndKept() {
        val helper = build("FR")
        assertEquals(listOf("status Unknown", "ask true"), seen)
        assertTrue(helper.shouldAskForConsent())

        helper.grantConsent()
        // The second grant adds nothing to seen: granting an already granted status is not
        // reported again.
        helper.grantConsent()
        // Revoking reports only the new status; shouldAsk is not reported again and the resolved
        // callback does not fire a second time.
        helper.revokeConsent()
        assertEquals(
            listOf("status Unknown", "ask true", "resolved Granted", "status Granted", "ask false", "status NotGranted"),
            seen,
        )

        // Built with no listener and the locale still French, it reads NotGranted, so the revoked
        // status outlived the first helper, and getInstance returns this newest helper.
        val again = GDPRHelper.Builder(context).build()
        assertEquals(ConsentStatus.NotGranted, again.getCurrentConsent())
        assertEquals(again, GDPRHelper.getInstance())
    }

    @Test
    fun outsideGdprCountriesConsentIsNotApplicable() {
        val helper = build("US")
        assertEquals(listOf("resolved NotApplicable", "status NotApplicable"), seen)
        assertFalse(helper.shouldAskForConsent())
        // A callback added after consent has resolved is called at once with that status.
        helper.addOnConsentResolvedCallback(callback)
        assertEquals("resolved NotApplicable", seen.last())
    }

    @Test
    fun limitedAdTrackingIsNeverAsked() {
        // Set before build so the value is in place when the helper starts.
        Settings.Secure.putInt(context.contentResolver, "limit_ad_tracking", 1)
        val helper = build("DE")
        assertEquals(listOf("resolved NotApplicable", "status NotApplicable"), seen)
        assertFalse(helper.shouldAskForConsent())
    }
}
