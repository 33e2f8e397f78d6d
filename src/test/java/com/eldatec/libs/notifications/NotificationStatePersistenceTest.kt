/*
 * Saves a NotificationState with notifications off and one scheduled entry, then loads it back
 * after dropping the held instance and checks that both fields survive.
 */
package com.eldatec.libs.notifications

import android.content.Context
import android.os.AsyncTask
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class NotificationStatePersistenceTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun savedStateIsLoadedBack() {
        val state = NotificationState().apply {
            notificationsEnabled = false
            scheduledNotifications["daily"] = 1234L
        }
        NotificationStatePersistence.save(context, state)
        // A task on AsyncTask's serial executor runs only after those queued before it, so waiting
        // on this latch waits out any write save() queued there.
        val written = CountDownLatch(1)
        AsyncTask.SERIAL_EXECUTOR.execute { written.countDown() }
        written.await(5, TimeUnit.SECONDS)

        // Clears the held instance so that the load below must rebuild the state and cannot reuse
        // the saved object.
        NotificationStatePersistence.instance = null
        val loaded = NotificationStatePersistence.load(context)
        assertFalse(loaded.notificationsEnabled)
        assertEquals(mapOf("daily" to 1234L), loaded.scheduledNotifications)
    }
}
