/*
 * Runs HTTPConfigurationService against a local ConfigurationServer over real Retrofit and OkHttp
 * calls. It checks that a fetched configuration is mapped, saved in the repository and announced
 * on the event bus. It also checks that client errors fail at once, that server errors are retried
 * before failing, and that a fetched configuration compares as unchanged against itself. Every
 * test gets its own server, bus and repository, and the server is stopped after each test. Events
 * are collected from construction on, so each test sees the whole sequence of one fetch.
 */
package com.brirarix.libs.ads.core.infrastructure.configuration

import android.content.Context
import com.brirarix.libs.ads.core.NonPayingUserTypeProvider
import com.brirarix.libs.ads.core.Session
import com.brirarix.libs.ads.core.domain.AdType
import com.brirarix.libs.ads.core.domain.configuration.AdsConfig
import com.brirarix.libs.ads.core.domain.configuration.AdsStatus
import com.brirarix.libs.ads.core.domain.configuration.ConfigurationHasChangedResponse
import com.brirarix.libs.ads.core.domain.configuration.ConfigurationUnChangedResponse
import com.brirarix.libs.ads.core.domain.configuration.GetAdsConfigurationResponseFail
import com.brirarix.libs.ads.core.domain.configuration.GetAdsConfigurationResponseSuccess
import com.brirarix.libs.ads.core.domain.configuration.LogLevel
import com.brirarix.libs.ads.core.domain.events.CadsConfigReceivedEvent
import com.brirarix.libs.ads.core.domain.events.CadsLatencyFailedEvent
import com.brirarix.libs.ads.core.domain.events.CadsLatencySuccessEvent
import com.brirarix.libs.ads.core.domain.events.CadsRequestEvent
import com.brirarix.libs.ads.core.domain.events.DomainEvent
import com.brirarix.libs.ads.core.domain.events.EventBus
import com.brirarix.libs.ads.core.infrastructure.device.AndroidDeviceInfoService
import com.brirarix.libs.ads.core.infrastructure.device.DefaultIdForAdvertisingService
import com.brirarix.libs.ads.core.infrastructure.device.LocationService
import com.brirarix.libs.ads.core.infrastructure.device.ReachabilityService
import com.brirarix.libs.ads.core.infrastructure.device.battery.BatteryInfoRepository
import com.brirarix.libs.ads.core.infrastructure.device.battery.BatteryInfoService
import com.brirarix.libs.ads.core.infrastructure.device.memory.DeviceMemoryService
import com.brirarix.libs.ads.core.infrastructure.device.time.MonotonicTimer
import com.brirarix.stubs.ConfigurationServer
import com.brirarix.stubs.ExchangeServer
import com.google.gson.Gson
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class HTTPConfigurationServiceTest {

    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * The server is started with this exchange host, and the configuration it serves echoes that
     * host in its real-time bidding settings.
     */
    private val exchangeHost = ExchangeServer.shared().host()
    private val server = ConfigurationServer.start(exchangeHost)
    private val eventBus = EventBus()
    /**
     * A CopyOnWriteArrayList, because events may be added from the network thread while the test
     * iterates the list.
     */
    private val events = CopyOnWriteArrayList<DomainEvent>().also { list -> eventBus.asObservable().subscribe { list.add(it) } }
    /**
     * Empty at first. getOrDefault then answers the disabled configuration, and it keeps doing so
     * after a failed fetch.
     */
    private val repository = AdsConfigRepository()

    @After
    fun stopServer() = server.stop()

    /** Wired as BriraRixAds wires it, pointed at the stand-in server. */
    private fun service(appId: String = server.applicationId()): HTTPConfigurationService {
        // The Gson converter parses response bodies, and the RxJava2 adapter lets ConfigurationAPI
        // return Rx types that the service chains.
        val api = Retrofit.Builder()
            .baseUrl(server.baseUrl())
            .addConverterFactory(GsonConverterFactory.create())
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .client(OkHttpClient())
            .build()
            .create(ConfigurationAPI::class.java)
        val deviceInfoService = AndroidDeviceInfoService(
            context, LocationService(), ReachabilityService(context), DeviceMemoryService(context),
            BatteryInfoService(context, BatteryInfoRepository()), DefaultIdForAdvertisingService(context)
        )
        // The tag "vip" given here is sent in the request's tags, next to the tag the non-paying
        // user type provider adds.
        val session = Session(context, MonotonicTimer, NonPayingUserTypeProvider(), setOf("vip"), null, mapOf(), eventBus)
        return HTTPConfigurationService(
            HTTPConfigurationClient(api, Gson()),
            AdsConfigurationRequestBuilder(appId, "brirarix", deviceInfoService, session),
            eventBus, MonotonicTimer, Gson(), repository
        )
    }

    @Test
    fun fetchesTheConfigurationFromTheServerAndMapsIt() {
        // blockingGet waits for the whole fetch, including any retries, before the assertions run.
        val response = service().getAdsConfiguration().blockingGet()

        val config = (response as GetAdsConfigurationResponseSuccess).adsConfig
        assertTrue(config.adsEnabled)
        assertEquals(server.applicationId(), config.applicationId)
        assertTrue(AdType.values().all { config.adTypeEnabled(it) })
        val networks = listOf("admob", "applovin", "fyber", "inmobi", "unityads", "vungle")
        // Six networks come back, all active; provider ids are compared through their string form.
        assertEquals(networks.toSet(), config.providersConfiguration.toAdsProviderConfigList().map { it.id.toString() }.toSet())
        assertTrue(config.providersConfiguration.toAdsProviderConfigList().all { it.status == AdsStatus.ACTIVE })
        assertEquals("3000001", config.providersConfiguration.unityAds?.appId)
        assertEquals("1000000002", config.providersConfiguration.inmobiConfig?.interstitialPlacement)
        // The rewarded waterfall keeps the server's order, which matches the list above.
        assertEquals(networks, config.getEntriesFor(AdType.REWARDED_VIDEO).map { it.providerId })
        assertEquals("interstitial-waterfall", config.getTrackingId(AdType.INTERSTITIAL))
        // Every network has placements configured.
        assertTrue(networks.all { config.hasPlacements(it) })
        assertTrue(config.isRtbEnabled("vungle"))
        // tls arrives as the string "false", not a Boolean.
        assertEquals(exchangeHost, config.realTimeBiddingConfiguration.exchangeHost)
        assertEquals("false", config.realTimeBiddingConfiguration.tls)
        assertEquals("unityads-rtb-rewarded", config.placementIdFor("unityads", AdType.REWARDED_VIDEO))
        assertEquals(3, config.providerInitialization.maxParallelization)
        assertTrue(config.features.batteryInfoTrackingActive)
        // saved for the use cases, and the request carried the app, device and segmentation values
        assertEquals(config, repository.getOrDefault())
        // Exactly one request was made. Its query values arrive as lists because a parameter may
        // repeat.
        val query = server.requests().single()
        assertEquals(listOf(server.applicationId()), query["application_id"])
        assertEquals(listOf(context.packageName), query["bundle_id"])
        assertEquals(setOf("vip", "nonPayingUserType"), query["tags"]!!.toSet())
        assertEquals(listOf("non_paying_user"), query["user_type"])
        // A successful fetch emits these three events in this order: request, latency success,
        // configuration received.
        assertEquals(
            listOf(CadsRequestEvent::class, CadsLatencySuccessEvent::class, CadsConfigReceivedEvent::class),
            events.map { it::class }
        )
    }

    @Test
    fun anUnknownApplicationIdFailsAtOnce() {
        val response = service("unknown-app").getAdsConfiguration().blockingGet()

        assertTrue(response is GetAdsConfigurationResponseFail)
        // The server's error message reaches the caller unchanged in the failure.
        assertEquals("unknown application_id unknown-app", (response as GetAdsConfigurationResponseFail).error.message)
        assertEquals(1, server.requests().size) // a 4xx is not retried
        assertTrue(events.last() is CadsLatencyFailedEvent)
    }

    @Test
    fun aServerErrorIsRetriedTwiceThenFails() {
        // The server now answers with 503.
        server.setUnavailable(true)

        val response = service().getAdsConfiguration().blockingGet()

        val error = (response as GetAdsConfigurationResponseFail).error
        assertEquals(503, (error as HttpException).code)
        // Three requests mean one attempt plus two retries.
        assertEquals(3, server.requests().size)
        // The last failure event reports retry attempt 2 after three requests, so the first
        // attempt counts as 0.
        assertEquals(2, (events.last() as CadsLatencyFailedEvent).retryAttempt)
        // A failed fetch saves nothing, so the repository still falls back to the disabled
        // configuration.
        assertEquals(AdsConfig.disabledConfig(), repository.getOrDefault())
    }

    @Test
    fun isLatestTellsAChangedConfigurationFromTheAppliedOne() {
        val service = service()
        // The disabled configuration differs from what the server returns. The response is
        // therefore "changed" and carries the newly fetched configuration.
        val changed = service.isLatest(AdsConfig.disabledConfig()).blockingGet()
        val fetched = (changed as ConfigurationHasChangedResponse).adsConfig

        // Passing that fetched configuration back is reported as unchanged.
        assertTrue(service.isLatest(fetched).blockingGet() is ConfigurationUnChangedResponse)
    }

    @Test
    fun missingValuesTakeTheDisabledConfigurationsAndUnknownStatusesAreInactive() {
        // The JSON has an unknown test mode status, a provider with an unknown id, a provider with
        // no status, a mixed-case log level and a parallelization of 0. Media types, bidding and
        // features are missing altogether.
        val json = """{"ads_enabled": true, "test_mode_status": "paused",
            "providers": [{"id": "admob"}, {"id": "nonexistent", "status": "active"}],
            "sdk_logging_configuration": {"status": "active", "level": "Warning"},
            "provider_initialization": {"max_parallelization": 0}}"""

        // Maps the parsed response directly, with no HTTP call, so only the mapping rules are
        // tested.
        val config = service().createAdsConfigurationResponseSuccess(
            Gson().fromJson(json, ConfigurationResponse::class.java)
        ).adsConfig

        val disabled = AdsConfig.disabledConfig()
        assertTrue(config.adsEnabled)
        // The unknown status "paused" maps to INACTIVE.
        assertEquals(AdsStatus.INACTIVE, config.testMode)
        assertEquals(disabled.mediaTypes, config.mediaTypes)
        assertEquals(disabled.realTimeBiddingConfiguration, config.realTimeBiddingConfiguration)
        // The unknown provider id is dropped, and admob with no status counts as ACTIVE.
        assertEquals(listOf("admob"), config.providersConfiguration.toAdsProviderConfigList().map { it.id.toString() })
        assertEquals(AdsStatus.ACTIVE, config.providersConfiguration.adMobConfig?.status)
        // The level matches regardless of case: "Warning" maps to WARNING.
        assertEquals(LogLevel.WARNING, config.loggingConfiguration.logLevel)
        // A parallelization of 0 is raised to 1.
        assertEquals(1, config.providerInitialization.maxParallelization)
        // Missing features leave battery info tracking off.
        assertFalse(config.features.batteryInfoTrackingActive)
    }
}
