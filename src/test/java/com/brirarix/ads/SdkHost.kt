/*
 * Gives SDK tests a host Activity whose package meta-data carries an application id and the shared
 * configuration server's base URL, and runs the Robolectric main looper until asynchronous SDK
 * work reports back. initialize builds on activity and await. reset clears what a test leaves
 * behind: the SDK singleton, the consent and COPPA settings and the server's unavailable switch.
 */
package com.brirarix.ads

import android.app.Activity
import android.os.Bundle
import android.os.Looper
import com.brirarix.libs.ads.core.domain.regulations.CoppaStatus
import com.brirarix.stubs.ConfigurationServer
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * The host's part in the SDK tests: an Activity whose app carries the SDK's meta-data (the
 * application id and the stand-in configuration server's URL), and a main looper run until the
 * SDK's asynchronous work has reported back.
 */
internal object SdkHost {
    val server: ConfigurationServer get() = ConfigurationServer.shared()

    fun activity(): Activity = withMetaData(Robolectric.buildActivity(Activity::class.java).setup().get())

    /**
     * Replaces the whole meta-data bundle of the shadowed package info, so any other meta-data
     * entries are dropped. The default id comes from the shared server.
     */
    fun withMetaData(activity: Activity, applicationId: String = server.applicationId()): Activity {
        shadowOf(activity.packageManager).getInternalMutablePackageInfo(activity.packageName).applicationInfo.metaData =
            Bundle().apply {
                putString("com.brirarix.libs.ads.applicationId", applicationId)
                putString("com.brirarix.libs.ads.configurationServerUrl", server.baseUrl())
            }
        return activity
    }

    /** Runs the main looper until the condition holds; false when it still does not after the timeout. */
    fun await(timeoutMs: Long = 10000, condition: () -> Boolean): Boolean {
        // Polls in 10 ms steps and idles the main looper on each step, so a 200 ms timeout gives
        // roughly twenty rounds. The check after the loop gives the condition one last chance once
        // time is up.
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return true
            Thread.sleep(10)
        }
        return condition()
    }

    /** Initializes the SDK for a new host Activity and waits for the host's callback. */
    fun initialize(activity: Activity = activity()): Activity {
        var initialized = false
        BriraRixAds.initialize(activity) { initialized = true }
        check(await { initialized }) { "the SDK did not call back initialized" }
        return activity
    }

    /** Stops the SDK and forgets its instance, so the next test starts from a new host. */
    fun reset() {
        BriraRixAds.stop()
        BriraRixAds.setHasGDPRConsent(GDPRConsent.NOT_SET)
        BriraRixAds.setIsApplicationChildDirected(CoppaStatus.UNKNOWN)
        // The condition never holds, so this only idles the looper for the full 200 ms. That lets
        // work posted by stop and the settings calls run before the instance is cleared.
        await(200) { false }
        BriraRixAds::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        server.setUnavailable(false)
    }
}
