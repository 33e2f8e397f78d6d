/*
 * Builds a DeviceInfo snapshot for ad requests from Android platform queries and the injected
 * location, reachability, memory, battery and advertising-id services, and caches it. The first
 * get() call fetches the advertising id and then polls for the app set id, under a 3-second
 * timeout that falls back to empty ids. It then fills every field and stores the result in
 * deviceInfo. Later calls copy that cached value and re-read only the fields that can change
 * between calls. Several getters catch failures, log them and return an empty string or a
 * sentinel, so one failing query does not stop the snapshot.
 */
package com.brirarix.libs.ads.core.infrastructure.device

import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.content.res.Configuration.ORIENTATION_LANDSCAPE
import android.content.res.Configuration.ORIENTATION_PORTRAIT
import android.content.res.Resources
import android.os.Build
import android.telephony.TelephonyManager

import com.brirarix.libs.ads.core.domain.Constants
import com.brirarix.libs.ads.core.domain.Orientation
import com.brirarix.libs.ads.core.domain.auctions.Platform
import com.brirarix.libs.ads.core.infrastructure.device.battery.BatteryInfoService
import com.brirarix.libs.ads.core.infrastructure.device.memory.DeviceMemoryService
import com.brirarix.libs.ads.core.infrastructure.log.LogType
import com.brirarix.libs.ads.core.infrastructure.log.Logger
import com.brirarix.libs.ads.core.infrastructure.log.LoggingPackage
import com.brirarix.libs.ads.core.utils.RxUtils.runOnIOReturnsOnIO

import io.reactivex.Flowable
import io.reactivex.Scheduler
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers

import java.net.Inet4Address
import java.net.NetworkInterface
import java.util.Collections
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * Get device info from the hardware
 */

class AndroidDeviceInfoService(
    private val context: Context,
    private val locationService: LocationService,
    private val reachabilityService: ReachabilityService,
    private val deviceMemoryService: DeviceMemoryService,
    private val batteryInfoService: BatteryInfoService,
    private val idForAdvertisingService: IdForAdvertisingService,
    private val scheduler: Scheduler = Schedulers.io()
) : DeviceInfoService {

    private val log = Logger(AndroidDeviceInfoService::class, LoggingPackage.DEVICE_INFO_SERVICE)

    /**
     * Passed as the flags argument to getPackageInfo; zero asks only for the base package info.
     */
    private var NO_FLAGS = 0

    /**
     * Set only by doOnSuccess on the first-fetch path, and isInitialized picks the branch in
     * get(). Until one fetch succeeds, every call, including overlapping ones, runs the full
     * fetch.
     */
    private lateinit var deviceInfo: DeviceInfo

    // If we have no device info ask for it, else just add this session brirarix id
    // and screen info if we need it
    override fun get(): Single<DeviceInfo> =
        if (!this::deviceInfo.isInitialized) {
            // The timeout covers the whole id stage, including the app set id retries. On timeout
            // or any error, both ids become empty strings, so the snapshot is still built.
            getIdForAdvertiser()
                .flatMap(::mergeWithAppSetId)
                // Perform the call on the IO thread pool and return the result on IO, timing out after 3 seconds
                .runOnIOReturnsOnIO()
                .timeout(3, TimeUnit.SECONDS)
                .doOnError {
                    // Logged here because the next operator replaces the error with empty ids, and
                    // after that it is no longer visible.
                    log.error(
                        message = "error fetching idfa/app set id",
                        payload = mapOf("type" to LogType.DEVICE_ERROR),
                        error = it
                    )
                }
                .onErrorResumeNext { _: Throwable -> Single.just(Ids("", "")) }
                .flatMap { ids ->

                    log.debug(
                        message = "idfa/app set id",
                        payload = mapOf(
                            "type" to LogType.DEVICE_INFO_SERVICE,
                            "idfa" to ids.idfa,
                            "app_set_id" to ids.appSetId
                        )
                    )

                    // fromCallable defers all the getters below until the ids arrive, so they are
                    // read at that moment on the thread that delivers the ids. An exception thrown
                    // by a getter here fails the returned Single, because the error fallback sits
                    // upstream.
                    Single.fromCallable {
                        DeviceInfo(
                            brirarixId = briraRixId,
                            userAgent = userAgent,
                            geoLocationInfo = locationService.geolocation,
                            ipv4 = ipv4,
                            deviceType = deviceType,
                            make = maker,
                            model = model,
                            os = os,
                            orientation = orientation,
                            osVersion = osVersion,
                            hardwareVersion = hardwareVersion,
                            screenWidthPixels = screenWidth,
                            screenHeightPixels = screenHeight,
                            language = language,
                            carrier = carrier,
                            deviceConnectionType = reachabilityService.connectionType,
                            idForAdvertiser = ids.idfa,
                            sdkVersion = sdkVersion,
                            bundleId = bundleId,
                            appVersion = appVersion,
                            buildVersion = buildNumber,
                            timeZone = locationService.timeZone,
                            isRooted = isRooted,
                            availableProcessors = availableProcessors,
                            deviceMemory = deviceMemoryService.get(),
                            webViewPackageVersion = webViewPackageVersion,
                            batteryInfo = batteryInfoService.batteryInfo,
                            appSetId = ids.appSetId
                        )
                    }
                }
                .doOnSuccess { deviceInfo = it }
        } else {
            // We have info, YAY!
            // We then only refresh the values that may change between calls
            Single.fromCallable {

                // Fields not listed here, such as the ids, make, language, carrier, geolocation,
                // time zone and battery info, keep their first-fetch values. deviceInfo itself is
                // never reassigned here, so each refresh copies from the first snapshot.
                deviceInfo.copy(
                    brirarixId = briraRixId,
                    userAgent = userAgent,
                    ipv4 = ipv4,
                    screenWidthPixels = screenWidth,
                    screenHeightPixels = screenHeight,
                    orientation = orientation,
                    deviceConnectionType = reachabilityService.connectionType,
                    deviceMemory = deviceMemoryService.get()
                )
            }
        }

    private val isRooted: Boolean
        get() {
            return RootUtil.isDeviceRooted
        }

    /**
     * Returns -1 when the package lookup fails, so callers can tell a failure from a real build
     * number.
     */
    private val buildNumber: Int
        get() {
            return try {
                val pm = context.packageManager

                val packageInfo = pm.getPackageInfo(context.packageName, NO_FLAGS)

                packageInfo.versionCode
            } catch (error: Throwable) {
                log.error(
                    message = "error fetching app's build number",
                    payload = mapOf("type" to LogType.DEVICE_INFO_SERVICE),
                    error = error
                )
                -1
            }
        }

    private val appVersion: String
        get() {
            return try {
                val pm = context.packageManager

                val packageInfo = pm.getPackageInfo(context.packageName, NO_FLAGS)

                // versionName can be null, so that case and a failed lookup both give an empty
                // string.
                packageInfo.versionName ?: ""
            } catch (error: Throwable) {
                log.error(
                    message = "error fetching app's version",
                    payload = mapOf("type" to LogType.DEVICE_INFO_SERVICE),
                    error = error
                )
                ""
            }
        }

    private val bundleId: String
        get() {
            return try {
                context.packageName
            } catch (error: Throwable) {
                log.error(
                    message = "error fetching app's bundle id",
                    payload = mapOf("type" to LogType.DEVICE_INFO_SERVICE),
                    error = error
                )
                ""
            }
        }

    private val ipv4: String
        get() {
            try {
                // If there are no interfaces, the exception lands in the catch below. Otherwise
                // the first non-loopback IPv4 address wins, in enumeration order, and IPv6
                // addresses are skipped.
                val interfaces = Collections.list(NetworkInterface.getNetworkInterfaces())
                for (networkInterface in interfaces) {
                    val addresses = Collections.list(networkInterface.inetAddresses)
                        .filter { !it.isLoopbackAddress }
                    for (address in addresses) {
                        if (address is Inet4Address) {
                            return address.getHostAddress()
                        }
                    }
                }
            } catch (ex: Exception) {
                log.error(
                    message = "error fetching ipv4 from device",
                    payload = mapOf("type" to LogType.DEVICE_INFO_SERVICE),
                    error = ex
                )
            }
            // Reached when no interface has a non-loopback IPv4 address, or after an error.
            return ""
        }

    /**
     * A null id becomes "----". This differs from the empty string used when the whole id stage
     * fails or times out.
     */
    private fun getIdForAdvertiser(): Single<String> =
        Single.fromCallable { idForAdvertisingService.idfa ?: "----" }

    /**
     * Read from the http.agent JVM system property, with an empty string when it is unset.
     */
    private val userAgent: String
        get() = System.getProperty("http.agent") ?: ""

    private val briraRixId: String
        get() = idForAdvertisingService.brirarixId ?: ""

    /**
     * Retries on any error, not only a missing id. With DEFAULT_APP_SET_ID_GET_RETRIES of 3, for
     * example: failure 1 sets the count to 1 and waits 500 ms, failure 2 sets it to 2 and waits
     * again, and failure 3 sets it to 3, which is not below 3, so the error passes through. That
     * gives 3 attempts with 2 waits. The counter is local to each call, and the outer 3-second
     * timeout can cut the retries short.
     */
    private fun mergeWithAppSetId(idForAdvertiser: String): Single<Ids> {
        var retryCount = 0
        return Single.fromCallable {
            // Throwing on a missing id is what feeds retryWhen. A present id ends the polling at
            // once.
            val appSetId = idForAdvertisingService.appSetId ?: throw NoAppSetIdException()
            Ids(idForAdvertiser, appSetId)
        }
            .retryWhen { error ->
                error.flatMap { exception ->
                    retryCount++
                    if (retryCount < Constants.DEFAULT_APP_SET_ID_GET_RETRIES) {
                        // The wait runs on the injected scheduler, by default the IO pool.
                        Flowable.timer(500, TimeUnit.MILLISECONDS, scheduler)
                    } else {
                        Flowable.error(exception)
                    }
                }
            }
            .onErrorReturn {
                // Once the retries are used up, the advertising id is kept with an empty app set
                // id. The outer error handler therefore never sees this failure.
                Ids(idForAdvertiser, "")
            }
    }

    private val webViewPackageVersion: String
        get() {
            val pm = context.packageManager
            return try {
                // Looks up one fixed WebView package name. A different WebView provider is
                // reported as not installed.
                val webviewInfo = pm.getPackageInfo("com.google.android.webview", NO_FLAGS)
                webviewInfo.versionName ?: ""
            } catch (ex: PackageManager.NameNotFoundException) {
                // A missing package is an expected case and is not logged. Any other failure is
                // logged and reported with a separate message.
                Constants.NO_WEBVIEW_PACKAGE_INSTALLED_MESSAGE
            } catch (error: Throwable) {
                log.error(
                    message = "error fetching webview package info",
                    payload = mapOf("type" to LogType.DEVICE_INFO_SERVICE),
                    error = error
                )
                Constants.CANNOT_OBTAIN_WEBVIEW_PACKAGE_MESSAGE
            }
        }

    private val os: Platform
        get() = Platform.Android

    private val osVersion: String
        get() = Build.VERSION.RELEASE ?: ""

    private val maker: String
        get() = Build.MANUFACTURER ?: ""

    private val hardwareVersion: String
        get() = Build.HARDWARE ?: ""

    private val model: String
        get() = Build.MODEL ?: ""

    /**
     * Read from system resources on every access, so the refresh path picks up rotation and
     * display changes.
     */
    private val screenWidth: Long
        get() = Resources.getSystem().displayMetrics.widthPixels.toLong()

    private val screenHeight: Long
        get() = Resources.getSystem().displayMetrics.heightPixels.toLong()

    private val orientation: Orientation
        get() = when (Resources.getSystem().configuration.orientation) {
            ORIENTATION_PORTRAIT -> Orientation.Portrait
            // Any other configuration value, such as undefined, maps to Invalid.
            ORIENTATION_LANDSCAPE -> Orientation.Landscape
            else -> Orientation.Invalid
        }

    private val deviceType: DeviceType
        get() {
            // TODO need to check if this valids as a check for tablet
            val layout = Resources.getSystem().configuration.screenLayout
            // The mask keeps only the size bits of screenLayout. LARGE and XLARGE count as tablet,
            // while SMALL, NORMAL and UNDEFINED count as phone.
            val layoutSize = layout and Configuration.SCREENLAYOUT_SIZE_MASK

            return if (layoutSize >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
                DeviceType.TabletDeviceType
            } else {
                DeviceType.PhoneDeviceType
            }
        }

    /**
     * Only a two-letter code is accepted. An empty or three-letter code such as "fil" logs a
     * warning and falls back to "en".
     */
    private val language: String
        get() {
            val languageCode = Locale.getDefault().language
            return if (isValidLanguage(languageCode)) {
                // Lowercased with Locale.US so the result does not depend on the device's own
                // casing rules.
                languageCode.toLowerCase(Locale.US)
            } else {
                log.warning(
                    message = "error fetching language code from device",
                    payload = mapOf(
                        "type" to LogType.DEVICE_INFO_SERVICE,
                        "languageCode" to languageCode
                    )
                )
                "en"
            }
        }

    /**
     * isLetter also accepts non-ASCII letters, so this checks only length and letter class.
     */
    private fun isValidLanguage(languageCode: String): Boolean =
        languageCode.length == 2 && languageCode[0].isLetter() && languageCode[1].isLetter()


    @Suppress("DEPRECATION")
    private val carrier: String
        get() {
            // Unlike the package lookups, this has no try, so a failure here fails the snapshot
            // Single.
            val manager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            return manager.networkOperatorName
        }

    /**
     * Counted when the snapshot is first built and not refreshed on later calls.
     */
    private val availableProcessors: Int
        get() = Runtime.getRuntime().availableProcessors()

    private val sdkVersion: String
        get() = "9.0.0"

    /**
     * Carries both ids from the id stage into the DeviceInfo builder. An empty string means the id
     * could not be obtained.
     */
    data class Ids(
        val idfa: String,
        val appSetId: String
    )

    /**
     * Used only inside mergeWithAppSetId to trigger a retry when the app set id is null.
     */
    class NoAppSetIdException : Exception()
}
