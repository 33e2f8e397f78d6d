/*
 * Runs ExampleActivity end to end under Robolectric against the shared ConfigurationServer. The
 * test pumps the paused main looper in 10 ms steps with real sleeps in between, so both scheduled
 * main-thread work and work from other threads can progress. It gives up after 60 s of wall-clock
 * time, then checks that the renderer activities resolve and that the companion player layout
 * inflates.
 */
package com.brirarix.example

import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.view.LayoutInflater
import com.brirarix.renderer.R
import com.brirarix.renderer.domain.mraid.views.MraidWebViewActivity
import com.brirarix.renderer.domain.vast.views.CompanionPlayerActivity
import com.brirarix.renderer.domain.vast.views.VastVideoPlayerActivity
import com.brirarix.stubs.ConfigurationServer
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * Runs the example host under Robolectric: starts the stand-in configuration server (and with it
 * the stand-in exchange), points the app's configuration URL setting at it, as the app's manifest
 * would, and launches ExampleActivity until it has shown its ads.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleRun {
    @Test
    fun run() {
        val server = ConfigurationServer.shared()
        val app = RuntimeEnvironment.getApplication()
        // Editing the shadow's internal package info changes what the package manager reports for
        // this app, so code that reads application info later sees this meta-data.
        val applicationInfo = shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo
        // Existing meta-data is kept and the URL is added to it; a null bundle is replaced by a
        // new one.
        applicationInfo.metaData = (applicationInfo.metaData ?: Bundle()).apply {
            putString("com.brirarix.libs.ads.configurationServerUrl", server.baseUrl())
        }
        // With activity checking on, starting an activity that does not resolve throws, so the run
        // also exercises the manifest declarations.
        shadowOf(app).checkActivities(true)
        val activity = Robolectric.buildActivity(ExampleActivity::class.java).setup().get()
        val end = System.currentTimeMillis() + 60000
        // Each pass advances the looper clock by 10 ms and runs what has come due, such as the 100
        // ms polls and the 1 s banner stop. The sleep gives background threads real time to run.
        while (!activity.done && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(10)
        }
        assertTrue("the example did not show its ads", activity.done)
        // The SDK's renderer activities and layouts, merged into the host, show the bids the SDK renders itself
        for (renderer in listOf(MraidWebViewActivity::class.java, VastVideoPlayerActivity::class.java, CompanionPlayerActivity::class.java)) {
            assertNotNull(app.packageManager.resolveActivity(Intent(app, renderer), 0))
        }
        // Inflation throws if the layout refers to anything that cannot be resolved, so returning
        // normally is the check.
        LayoutInflater.from(activity).inflate(R.layout.activity_companion_player, null)
    }
}
