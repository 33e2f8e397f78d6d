/*
 * Runs InitializeProviders over three providers: one that succeeds, one whose init errors and one
 * whose init never emits. It checks the finish event recorded for each provider and that the
 * routine finishes exactly once. Rx runs on the calling thread, so blockingAwait returns only
 * after the whole routine has completed or the test bound expires.
 */
package com.brirarix.libs.ads.core.actions

import android.content.Context
import com.brirarix.libs.ads.core.NonPayingUserTypeProvider
import com.brirarix.libs.ads.core.Session
import com.brirarix.libs.ads.core.domain.FakeProvider
import com.brirarix.libs.ads.core.domain.auctions.RealTimeBiddingLogger
import com.brirarix.libs.ads.core.domain.configuration.AdsConfig
import com.brirarix.libs.ads.core.domain.configuration.ProviderInitialization
import com.brirarix.libs.ads.core.domain.consentFor
import com.brirarix.libs.ads.core.domain.events.EventBus
import com.brirarix.libs.ads.core.domain.events.ProviderInitializationExecutionResult
import com.brirarix.libs.ads.core.domain.events.ProviderInitializationFinishEvent
import com.brirarix.libs.ads.core.domain.events.ProviderInitializationRoutineFinishedEvent
import com.brirarix.libs.ads.core.domain.providers.InitializationResult
import com.brirarix.libs.ads.core.domain.providers.ProviderService
import com.brirarix.libs.ads.core.domain.record
import com.brirarix.libs.ads.core.domain.regulations.RegulationConsentReader
import com.brirarix.libs.ads.core.domain.resetRx
import com.brirarix.libs.ads.core.domain.runRxOnCallingThread
import com.brirarix.libs.ads.core.domain.session.SessionService
import com.brirarix.libs.ads.core.infrastructure.device.time.WallClockTimer
import io.reactivex.Single
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.TimeUnit

/**
 * The providers' start: one that fails and one that never answers are reported as failed within
 * the configured timeout, and the start goes on.
 */
@RunWith(RobolectricTestRunner::class)
class InitializeProvidersTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val bus = EventBus()
    private val events = bus.record()

    @Before
    fun setUp() = runRxOnCallingThread()

    @After
    fun tearDown() = resetRx()

    /**
     * Delegates every member to a FakeProvider with the given id, except init. A null Single there
     * falls back to FakeProvider's immediate success.
     */
    private fun provider(id: String, init: Single<InitializationResult>?): ProviderService =
        object : ProviderService by FakeProvider(id) {
            override fun initWithProviderConfig(
                context: Context, adsConfig: AdsConfig, realTimeBiddingLogger: RealTimeBiddingLogger,
                regulationConsentReader: RegulationConsentReader, sessionService: SessionService
            ): Single<InitializationResult> = init ?: FakeProvider(id).initWithProviderConfig(
                context, adsConfig, realTimeBiddingLogger, regulationConsentReader, sessionService
            )
        }

    @Test
    fun failingAndSilentProvidersAreReportedAndTheStartGoesOn() {
        val providers = listOf(
            provider("ok", null),
            provider("broken", Single.error(IllegalStateException("no app key"))),
            provider("silent", Single.never())
        )
        // Only providerInitialization differs from the disabled config, and its settings are what
        // cut the silent provider off. If they do not, blockingAwait gives up after 5 seconds and
        // the assertion fails.
        val config = AdsConfig.disabledConfig().copy(providerInitialization = ProviderInitialization(2, 200))
        // Providers are keyed by providerId. The ids are distinct, so none is dropped.
        val initialize = InitializeProviders(
            providers.associateBy { it.providerId }, config, context, RealTimeBiddingLogger(bus), consentFor(providers),
            Session(context, WallClockTimer, NonPayingUserTypeProvider(), emptySet(), null, emptyMap(), bus), bus, WallClockTimer
        )

        assertTrue(initialize().blockingAwait(5, TimeUnit.SECONDS))

        // associate keeps the last event per provider id. The map equality below therefore also
        // requires an entry for each of the three providers.
        val results = events.filterIsInstance<ProviderInitializationFinishEvent>().associate { it.providerId to it.result }
        assertEquals(
            mapOf(
                "ok" to ProviderInitializationExecutionResult.SUCCESS,
                "broken" to ProviderInitializationExecutionResult.FAILED,
                "silent" to ProviderInitializationExecutionResult.FAILED
            ),
            results
        )
        // The failing provider's exception message is carried into its finish event as error.
        assertEquals("no app key", events.filterIsInstance<ProviderInitializationFinishEvent>().single { it.providerId == "broken" }.error)
        assertEquals(1, events.count { it is ProviderInitializationRoutineFinishedEvent })
    }
}
