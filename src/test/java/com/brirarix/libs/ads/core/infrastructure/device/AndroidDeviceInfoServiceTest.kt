/*
 * Checks that AndroidDeviceInfoService gathers the device's values into one info object. The
 * values are the package, build, locale, time zone, screen, connection, advertising ids,
 * processors and memory. The connection type is read again on every get(), while the advertising
 * id is read only once per service. The Robolectric shadow of the connectivity manager sets the
 * active network before each read.
 */
package com.brirarix.libs.ads.core.infrastructure.device

import android.content.Context
import android.content.res.Resources
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Build
import com.brirarix.libs.ads.core.infrastructure.device.battery.BatteryInfoRepository
import com.brirarix.libs.ads.core.infrastructure.device.battery.BatteryInfoService
import com.brirarix.libs.ads.core.infrastructure.device.memory.DeviceMemoryService
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo
import java.util.Locale
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class AndroidDeviceInfoServiceTest {

    private val context: Context = RuntimeEnvironment.getApplication()
    private val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    private fun service(ids: IdForAdvertisingService = DefaultIdForAdvertisingService(context)) = AndroidDeviceInfoService(
        context, LocationService(), ReachabilityService(context), DeviceMemoryService(context),
        BatteryInfoService(context, BatteryInfoRepository()), ids
    )

    /**
     * Makes a connected NetworkInfo of the given type, with subtype 0 and marked available, the
     * active network. The next get() reads this type.
     */
    private fun connect(type: Int) = shadowOf(connectivityManager).setActiveNetworkInfo(
        ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED)
    )

    @Test
    fun deviceInfoCarriesTheDevicesValues() {
        connect(ConnectivityManager.TYPE_WIFI)

        val info = service().get().blockingGet()

        assertEquals(context.packageName, info.bundleId)
        assertEquals(Build.MODEL, info.model)
        assertEquals(Build.VERSION.RELEASE, info.osVersion)
        assertEquals(Locale.getDefault().language, info.language)
        assertEquals(Locale.getDefault().country, info.geoLocationInfo.country)
        assertEquals(TimeZone.getDefault(), info.timeZone)
        // Screen width is taken from the system display metrics and widened to Long.
        assertEquals(Resources.getSystem().displayMetrics.widthPixels.toLong(), info.screenWidthPixels)
        assertEquals(DeviceConnectionType.WifiConnectionType, info.deviceConnectionType)
        // The expected value is read through the same AdvertisingIdClient call under Robolectric.
        assertEquals(AdvertisingIdClient.getAdvertisingIdInfo(context).id, info.idForAdvertiser)
        assertTrue(info.brirarixId.isNotEmpty() && info.appSetId.isNotEmpty())
        assertEquals(Runtime.getRuntime().availableProcessors(), info.availableProcessors)
        assertTrue(info.deviceMemory.totalMemoryInMb >= 0)
    }

    @Test
    fun laterCallsKeepTheIdsAndRefreshTheConnection() {
        var idfaReads = 0
        val ids = object : IdForAdvertisingService {
            // Each read returns a new value, so a second read would show up in both the id and the
            // counter.
            override val idfa: String get() = "idfa-${++idfaReads}"
            override val brirarixId: String = "brirarix-id"
            override val appSetId: String = "app-set-id"
        }
        val service = service(ids)
        // The connection changes from mobile to wifi between the two calls.
        connect(ConnectivityManager.TYPE_MOBILE)
        val first = service.get().blockingGet()
        connect(ConnectivityManager.TYPE_WIFI)

        val second = service.get().blockingGet()

        assertEquals(DeviceConnectionType.CellularConnectionType, first.deviceConnectionType)
        assertEquals(DeviceConnectionType.WifiConnectionType, second.deviceConnectionType)
        // The second info still carries "idfa-1", and the counter shows a single read. The
        // advertising id is kept from the first call while the connection is read afresh.
        assertEquals("idfa-1", second.idForAdvertiser)
        assertEquals(1, idfaReads)
    }
}
