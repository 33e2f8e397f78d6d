/*
 * Defines the contract each ad provider implements: it receives regulation settings, starts up
 * with the ads configuration, a consent reader and the session service, and then caches and shows
 * ads as Rx streams. The regulation setters may throw JSONException, so callers have to wrap them;
 * the consent service in this package does so for each provider with runCatching.
 * setRegulationStatus routes a Regulation value to the matching setter. coppaStatus has default
 * accessors, so a provider can leave it out.
 */
package com.brirarix.libs.ads.core.domain.providers

import android.content.Context
import com.brirarix.libs.ads.core.domain.AdType
import com.brirarix.libs.ads.core.domain.auctions.RealTimeBiddingLogger
import com.brirarix.libs.ads.core.domain.banner.Banner
import com.brirarix.libs.ads.core.domain.configuration.AdsConfig
import com.brirarix.libs.ads.core.domain.regulations.CoppaStatus
import com.brirarix.libs.ads.core.domain.regulations.GDPRConsent
import com.brirarix.libs.ads.core.domain.regulations.Regulation
import com.brirarix.libs.ads.core.domain.regulations.RegulationConsentReader
import com.brirarix.libs.ads.core.domain.regulations.RegulationSupport
import com.brirarix.libs.ads.core.domain.session.SessionService
import io.reactivex.Observable
import io.reactivex.Single
import org.json.JSONException

interface ProviderService {
    /**
     * Takes only yes or no, so it cannot express the UNKNOWN or NOT_APPLICABLE states that the
     * gdprConsent property carries.
     */
    @Deprecated(message = "This method will be removed in favor of the property called \"gdprConsent\"", replaceWith = ReplaceWith("setHasGDPRConsent(consent: GDPRConsent)", "import com.brirarix.ads.GDPRConsent"))
    @Throws(JSONException::class)
    fun setHasGDPRConsent(status: Boolean): Unit
    @Throws(JSONException::class)
    fun setRegulationStatus(regulation: Regulation, status: Boolean) {
        // The when is exhaustive over Regulation, so adding a constant forces a new branch here.
        return when (regulation) {
            Regulation.isUserCantGiveGDPRConsent -> setUserCantGiveGDPRConsent(status)
        }
    }
    @Throws(JSONException::class)
    fun setUserCantGiveGDPRConsent(status: Boolean): Unit

    /**
     * Only the exact string "COPPA" matches; any other name, including one in a different case,
     * returns false.
     */
    fun hasRegulationSupport(regulationSupport: String): Boolean {
        return when (regulationSupport) {
            RegulationSupport.COPPA -> true
            else -> false
        }
    }

    /**
     * A throwing setter is caught and logged for each provider by
     * RegulationConsentServiceImplementation, so the failure does not stop the other providers.
     */
    @set:Throws(JSONException::class)
    var gdprConsent: GDPRConsent
    /**
     * The default getter always returns UNKNOWN and the default setter discards the value, so a
     * provider that does not override this ignores COPPA updates.
     */
    var coppaStatus: CoppaStatus
        get() = CoppaStatus.UNKNOWN
        set(value) {}

    /**
     * Appears in error logs and log payloads when a regulation update on this provider fails.
     */
    val providerId: String
    val isInitialized: Boolean
    fun hasCache(adType: AdType, placementId: String): Boolean
    val version: String

    /**
     * The consent reader is handed over so the provider can read the current GDPR, COPPA and flag
     * values.
     */
    fun initWithProviderConfig(
        context: Context,
        adsConfig: AdsConfig,
        realTimeBiddingLogger: RealTimeBiddingLogger,
        regulationConsentReader: RegulationConsentReader,
        sessionService: SessionService
    ): Single<InitializationResult>

    fun cache(
        adType: AdType,
        placementId: String
    ): Single<AdCacheResult>

    /**
     * An Observable rather than a Single, so one show can emit several AdShowEvent values.
     */
    fun show(
        adType: AdType,
        placementId: String,
        location: String
    ): Observable<AdShowEvent>

    /**
     * Takes a Banner view model in place of an AdType.
     */
    fun showBanner(
        placementId: String,
        location: String,
        banner: Banner
    ): Observable<AdShowEvent>

}
