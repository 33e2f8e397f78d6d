/*
 * Checks that BriraRixConfiguration, reading through AndroidMetadataService, refuses to give an
 * application id when the app's manifest metadata is absent. It fails with a message that asks for
 * the id.
 */
package com.brirarix.libs.ads.core.domain.configuration

import android.content.Context
import android.os.Bundle
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BriraRixConfigurationTest {

    private val context: Context = RuntimeEnvironment.getApplication()

    private fun configuration(metaData: Bundle?): BriraRixConfiguration {
        // Robolectric's package manager shadow lets the test swap the installed app's metadata
        // bundle. The swap happens before the configuration is built, so every later read sees it;
        // null means no metadata at all.
        shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName).applicationInfo!!.metaData = metaData
        return BriraRixConfiguration(AndroidMetadataService(context))
    }

    @Test
    fun withoutTheApplicationIdItIsAskedFor() {
        val error = runCatching { configuration(null).applicationId }.exceptionOrNull()
        assertTrue(error!!.message!!.startsWith("You must configure your application Id"))
    }
}
