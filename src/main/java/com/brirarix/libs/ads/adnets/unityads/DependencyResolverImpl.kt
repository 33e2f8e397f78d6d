/*
 * Default resolver that builds each collaborator with its constructor. It passes itself to
 * features and placement services, so they create their own dependencies through the same
 * resolver. Every create method returns a new object per call except createProviderInfo, which
 * hands back one instance held for the resolver's lifetime.
 */
package com.brirarix.libs.ads.adnets.unityads

import android.app.Activity

import com.brirarix.libs.ads.adnets.unityads.features.Placement
import com.brirarix.libs.ads.adnets.unityads.features.PlacementRepository
import com.brirarix.libs.ads.adnets.unityads.features.PlacementService
import com.brirarix.libs.ads.adnets.unityads.features.RealTimeBiddingFeature
import com.brirarix.libs.ads.adnets.unityads.features.RealTimeBiddingPlacementService
import com.brirarix.libs.ads.adnets.unityads.features.WaterfallFeature
import com.brirarix.libs.ads.adnets.unityads.features.WaterfallPlacementService
import com.brirarix.libs.ads.adnets.unityads.listeners.SdkInitializationListener
import com.brirarix.libs.ads.adnets.unityads.listeners.UnityAdsLoadListener
import com.brirarix.libs.ads.adnets.unityads.listeners.UnityAdsShowListener
import com.brirarix.libs.ads.core.domain.AdType
import com.brirarix.libs.ads.core.domain.providers.AdCacheResult
import com.brirarix.libs.ads.core.domain.providers.AdShowEvent
import com.brirarix.libs.ads.core.domain.providers.InitializationResult
import com.brirarix.libs.ads.core.infrastructure.log.Logger
import com.unity3d.ads.UnityAdsLoadOptions
import com.unity3d.ads.UnityAdsShowOptions

import io.reactivex.ObservableEmitter
import io.reactivex.SingleEmitter

import java.util.UUID

internal class DependencyResolverImpl : DependencyResolver {

    private val providerInfo = ProviderInfoImpl()

    /**
     * A fresh random UUID string per call, so two ad ids from this resolver are effectively never
     * equal.
     */
    override fun createAdId() = UUID.randomUUID().toString()

    override fun createLoadOptions() = UnityAdsLoadOptions()

    override fun createShowOptions() = UnityAdsShowOptions()

    override fun createPlacementRepository() = PlacementRepository()

    override fun createProviderInfo(): ProviderInfo = providerInfo

    /**
     * One PlacementService class serves as both the real-time bidding and the waterfall placement
     * service. Each call builds a fresh instance bound to the given Activity and to this resolver.
     */
    override fun createRealTimeBiddingPlacementService(activity: Activity): RealTimeBiddingPlacementService =
        PlacementService(activity, this)

    /**
     * Each feature gets this resolver, so a feature created here builds its listeners and services
     * through the same implementation.
     */
    override fun createWaterfallFeature(logger: Logger) = WaterfallFeature(logger, this)

    override fun createRealTimeBiddingFeature(logger: Logger) = RealTimeBiddingFeature(logger, this)

    override fun createUnityAdsLoadListener(
        emitter: SingleEmitter<AdCacheResult>,
        placement: Placement,
        placementRepository: PlacementRepository,
        logger: Logger
    ) = UnityAdsLoadListener(emitter, placement, placementRepository, logger)

    override fun createUnityAdsShowListener(
        adType: AdType,
        emitter: ObservableEmitter<AdShowEvent>,
        logger: Logger
    ) = UnityAdsShowListener(adType, emitter, logger)

    override fun createWaterfallPlacementService(activity: Activity): WaterfallPlacementService =
        PlacementService(activity, this)

    /**
     * A new listener per initialization, tied to that call's emitter and the caller's logger.
     */
    override fun createSdkInitializationListener(emitter: SingleEmitter<InitializationResult>, logger: Logger) =
        SdkInitializationListener(emitter, logger)
}
