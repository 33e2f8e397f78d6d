/*
 * Builds a provider locator over three fakes, one of whose GDPR setters always throws. It checks
 * that RegulationConsentServiceImplementation pushes GDPR, COPPA and can't-consent values to the
 * configured providers only, and that it carries on past the throwing one. It also checks that the
 * service reports its current values for analytics.
 */
package com.brirarix.libs.ads.core.domain.regulations

import com.brirarix.libs.ads.core.domain.FakeProvider
import com.brirarix.libs.ads.core.domain.configuration.*
import com.brirarix.libs.ads.core.domain.providers.ProviderService
import com.brirarix.libs.ads.core.domain.providers.ProviderServiceLocatorImplementation
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * GDPR and COPPA consent pushed to the configured providers.
 */
@RunWith(RobolectricTestRunner::class)
class RegulationConsentServiceTest {

    private val dummy = FakeProvider("dummy")
    private val unconfigured = FakeProvider("unityads")
    /**
     * Delegates everything to a fake except gdprConsent. Its getter always answers UNKNOWN and its
     * setter always throws, so the service meets a provider that fails mid-update.
     */
    private val broken = object : ProviderService by FakeProvider("admob") {
        override var gdprConsent: GDPRConsent
            get() = GDPRConsent.UNKNOWN
            set(_) = throw IllegalStateException("adapter failure")
    }

    /**
     * All three ids are in the waterfalls, but only admob and dummy have provider configs. That is
     * why unityads is left out of configuredProviders.
     */
    private val locator = ProviderServiceLocatorImplementation(
        mapOf("admob" to broken, "dummy" to dummy, "unityads" to unconfigured),
        AdsConfig.disabledConfig().copy(
            adsEnabled = true,
            providersConfiguration = AdsProvidersConfigs(adMobConfig = AdMobConfig(), dummyConfig = DummyConfig()),
            waterfallsConfiguration = WaterfallConfiguration(
                "wf", listOf("admob", "dummy", "unityads").map { WaterfallConfigurationEntry(it, "p") }, emptyList()
            ).let { WaterfallsConfiguration(it, it, it) }
        )
    )

    @Test
    fun `consent reaches each configured provider, past a failing one`() {
        assertEquals(listOf("admob", "dummy"), locator.configuredProviders.map { it.providerId })
        val service = RegulationConsentServiceImplementation(
            GDPRConsent.GRANTED, CoppaStatus.CHILD_TREATMENT_TRUE, locator, RegulationsConsentStatusRepositoryImplementation()
        )

        // start() pushes the values given to the constructor; before it, no provider has received
        // them.
        service.start()
        assertEquals(GDPRConsent.GRANTED to CoppaStatus.CHILD_TREATMENT_TRUE, dummy.gdprConsent to dummy.coppaStatus)
        assertEquals(true, service.hasUserRegulation(RegulationSupport.COPPA))

        // Each setter pushes its new value to the configured providers at once; no further start
        // call is needed.
        service.gdprConsent = GDPRConsent.NOT_GRANTED
        service.coppaStatus = CoppaStatus.CHILD_TREATMENT_FALSE
        service.setUserCantGiveGDPRConsent(true)

        assertEquals(GDPRConsent.NOT_GRANTED to CoppaStatus.CHILD_TREATMENT_FALSE, dummy.gdprConsent to dummy.coppaStatus)
        assertEquals(true, dummy.userCantGiveConsent)
        // The unconfigured provider keeps its initial values: UNKNOWN, and null for can't-consent.
        assertEquals(GDPRConsent.UNKNOWN to null, unconfigured.gdprConsent to unconfigured.userCantGiveConsent)
        // COPPA counts as a user regulation only while the status treats the user as a child.
        assertEquals(false, service.hasUserRegulation(RegulationSupport.COPPA))
        // The can't-consent flag is reported as the number 1, not as a Boolean.
        assertEquals(
            mapOf("gdprConsent" to "NOT_GRANTED", "coppaStatus" to "CHILD_TREATMENT_FALSE", "isUserCantGiveGDPRConsent" to 1),
            service.analyticsData
        )
    }
}
