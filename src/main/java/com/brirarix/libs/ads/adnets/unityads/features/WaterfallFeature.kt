/*
 * Implements ProviderService for Unity Ads waterfall placements. Cache, show and readiness are
 * delegated to a WaterfallPlacementService that the dependency resolver builds during init.
 * initWithProviderConfig must run first: it keeps the Activity, records the mediation name and
 * version in the SDK's metadata, copies consent from the reader, and succeeds without waiting on
 * the SDK. Before that, cache and show end with a not-initialized result, hasCache is false, and
 * the consent setters only store values. Every consent or COPPA change goes through commitConsent,
 * which rewrites the privacy metadata from the current fields.
 */
package com.brirarix.libs.ads.adnets.unityads.features

import android.app.Activity
import android.content.Context

import com.brirarix.libs.ads.adnets.unityads.BANNERS_NOT_SUPPORTED
import com.brirarix.libs.ads.adnets.unityads.DependencyResolver
import com.brirarix.libs.ads.adnets.unityads.GDPR_CONSENT_KEY
import com.brirarix.libs.ads.adnets.unityads.MEDIATION_NAME
import com.brirarix.libs.ads.adnets.unityads.MEDIATION_VERSION
import com.brirarix.libs.ads.adnets.unityads.PLACEMENT_NOT_READY_TO_SHOW
import com.brirarix.libs.ads.adnets.unityads.PRIVACY_CONSENT_KEY
import com.brirarix.libs.ads.adnets.unityads.PRIVACY_USER_OVERAGE_LIMIT_KEY
import com.brirarix.libs.ads.adnets.unityads.PROVIDER_NOT_INITIALIZED
import com.brirarix.libs.ads.core.domain.AdType
import com.brirarix.libs.ads.core.domain.auctions.RealTimeBiddingLogger
import com.brirarix.libs.ads.core.domain.banner.Banner
import com.brirarix.libs.ads.core.domain.configuration.AdsConfig
import com.brirarix.libs.ads.core.domain.providers.AdCacheResult
import com.brirarix.libs.ads.core.domain.providers.AdCacheResultProviderFail
import com.brirarix.libs.ads.core.domain.providers.AdShowEvent
import com.brirarix.libs.ads.core.domain.providers.InitializationResult
import com.brirarix.libs.ads.core.domain.providers.InitializationResultSuccess
import com.brirarix.libs.ads.core.domain.providers.ProviderService
import com.brirarix.libs.ads.core.domain.regulations.CoppaStatus
import com.brirarix.libs.ads.core.domain.regulations.GDPRConsent
import com.brirarix.libs.ads.core.domain.regulations.RegulationConsentReader
import com.brirarix.libs.ads.core.domain.session.SessionService
import com.brirarix.libs.ads.core.infrastructure.log.Logger
import com.unity3d.ads.metadata.MediationMetaData
import com.unity3d.ads.metadata.MetaData

import io.reactivex.Observable
import io.reactivex.Single

/**
 * The waterfall half of the Unity Ads adapter, beside RealTimeBiddingFeature. It also keeps the
 * consent state and the provider's identity for both halves; consent set before init is written
 * to Unity Ads when init runs.
 */
class WaterfallFeature(
    private val logger: Logger,
    private val dependencyResolver: DependencyResolver
) : ProviderService {

    /**
     * Supplies both the provider id and the SDK's initialized flag.
     */
    private val providerInfo = dependencyResolver.createProviderInfo()

    /**
     * The lateinit state doubles as the init marker: commitConsent and initialized both test
     * whether it has been set.
     */
    private lateinit var activity: Activity

    private lateinit var placementService: WaterfallPlacementService

    /**
     * When true, commitConsent writes false for consent whatever gdprConsent holds.
     */
    private var userCantGiveGDPRConsent = false

    override val version: String = "3.7.5.9.0"

    override val providerId: String
        get() = providerInfo.providerId

    /**
     * The SDK's own flag, so it also holds in RTB mode, where this feature is not initialized.
     */
    override val isInitialized: Boolean
        get() = providerInfo.initialized

    override var gdprConsent: GDPRConsent = GDPRConsent.UNKNOWN
        set(value) {
            field = value
            commitConsent()
        }

    override var coppaStatus: CoppaStatus = CoppaStatus.UNKNOWN
        set(value) {
            field = value
            commitConsent()
        }

    override fun setHasGDPRConsent(status: Boolean) {
        gdprConsent = if (status) GDPRConsent.GRANTED else GDPRConsent.NOT_GRANTED
    }

    /**
     * This leaves gdprConsent unchanged, so setting the flag back to false lets the stored consent
     * apply again on the next commit.
     */
    override fun setUserCantGiveGDPRConsent(status: Boolean) {
        userCantGiveGDPRConsent = status
        commitConsent()
    }

    override fun initWithProviderConfig(
        context: Context,
        adsConfig: AdsConfig,
        realTimeBiddingLogger: RealTimeBiddingLogger,
        regulationConsentReader: RegulationConsentReader,
        sessionService: SessionService
    ): Single<InitializationResult> {
        return Single.create<InitializationResult> { emitter ->
            logger.debug("Initializing waterfall features")

            // As in RealTimeBiddingFeature, a non-Activity context ends in onError.
            activity = context as Activity
            // Built on each init from the Activity, so a second init replaces it along with the
            // activity.
            placementService = dependencyResolver.createWaterfallPlacementService(activity)

            // The mediation name and version are committed on every init, before any consent.
            val mediationData = MediationMetaData(context)
            mediationData.setName(MEDIATION_NAME)
            mediationData.setVersion(MEDIATION_VERSION)
            mediationData.commit()

            // Each assignment writes the consent now that there is a context.
            gdprConsent = regulationConsentReader.gdprConsent
            coppaStatus = regulationConsentReader.coppaStatus

            // Success is emitted at once. The SDK's own readiness is read later through
            // providerInfo, so cache and show can still report not initialized after this.
            emitter.onSuccess(InitializationResultSuccess())
        }
    }

    /**
     * Writes the known consent values to Unity Ads; unknown ones are left out. Before init there is
     * no context, so the values only wait here.
     */
    private fun commitConsent() {
        if (!::activity.isInitialized) {
            return
        }
        // The user-can't-consent flag takes priority, so even GRANTED writes false while it is
        // set. Otherwise UNKNOWN maps to null, and then no consent key is written.
        val granted = if (userCantGiveGDPRConsent) false else when (gdprConsent) {
            GDPRConsent.GRANTED -> true
            GDPRConsent.NOT_GRANTED -> false
            else -> null
        }
        // The over-age value is the inverse of child treatment: CHILD_TREATMENT_TRUE writes false
        // and CHILD_TREATMENT_FALSE writes true.
        val overAgeLimit = when (coppaStatus) {
            CoppaStatus.CHILD_TREATMENT_TRUE -> false
            CoppaStatus.CHILD_TREATMENT_FALSE -> true
            else -> null
        }
        val metaData = MetaData(activity)
        // The same value goes under both the GDPR key and the privacy consent key.
        granted?.let {
            metaData.set(GDPR_CONSENT_KEY, it)
            metaData.set(PRIVACY_CONSENT_KEY, it)
        }
        overAgeLimit?.let { metaData.set(PRIVACY_USER_OVERAGE_LIMIT_KEY, it) }
        // A fresh MetaData is built on each call, so this commit carries only the keys set above.
        // It is made even when both values are unknown and nothing was set.
        metaData.commit()
    }

    override fun cache(adType: AdType, placementId: String): Single<AdCacheResult> {
        return Single.create<AdCacheResult> { emitter ->
            val logInfo = mapOf("placementId" to placementId, "adType" to adType)
            // Uses the private check, so it fails both before init and while the SDK still reports
            // itself not initialized.
            if (!initialized) {
                logger.debug("cache-fail. Provider not initialized.", logInfo)
                emitter.onSuccess(AdCacheResultProviderFail(PROVIDER_NOT_INITIALIZED))
                return@create
            }
            if (adType == AdType.BANNER) {
                logger.debug("cache-fail. Banners not supported", logInfo)
                emitter.onSuccess(AdCacheResultProviderFail(BANNERS_NOT_SUPPORTED))
                return@create
            }
            placementService.cache(placementId, emitter, adType)
        }
    }

    override fun show(adType: AdType, placementId: String, location: String): Observable<AdShowEvent> {
        return Observable.create<AdShowEvent> { emitter ->
            if (!initialized) {
                emitter.onNext(AdShowEvent.viewError(PROVIDER_NOT_INITIALIZED))
                emitter.onComplete()
                return@create
            }
            // Readiness is the service's own check, which takes only the placement id.
            if (!placementService.hasCache(placementId)) {
                emitter.onNext(AdShowEvent.viewError(PLACEMENT_NOT_READY_TO_SHOW))
                emitter.onComplete()
                return@create
            }
            placementService.show(adType, placementId, emitter)
        }
    }

    /**
     * Banners always end with an error event, whatever the placement or state.
     */
    override fun showBanner(placementId: String, location: String, banner: Banner): Observable<AdShowEvent> {
        return Observable.create<AdShowEvent> { emitter ->
            emitter.onNext(AdShowEvent.viewError(BANNERS_NOT_SUPPORTED))
            emitter.onComplete()
        }
    }

    override fun hasCache(adType: AdType, placementId: String): Boolean {
        // False before init, for banners, and for uncached placements. The && order ensures
        // placementService is read only after initialized has found it set.
        return initialized && adType != AdType.BANNER && placementService.hasCache(placementId)
    }

    /**
     * True once init has run on an Activity and the SDK reports itself initialized.
     */
    private val initialized: Boolean
        get() = ::activity.isInitialized
            && ::placementService.isInitialized
            && providerInfo.initialized
}
