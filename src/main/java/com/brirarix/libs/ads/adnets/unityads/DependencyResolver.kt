/*
 * Factory contract through which the Unity Ads provider and its features obtain their
 * collaborators: SDK listeners bound to an Rx emitter, the waterfall and real-time bidding
 * features, placement services built on an Activity, provider info, a placement repository, SDK
 * load and show options, and ad ids. UnityAdsProvider takes one as a constructor argument, so
 * another implementation can be passed in place of DependencyResolverImpl.
 */
package com.brirarix.libs.ads.adnets.unityads

import android.app.Activity

import com.brirarix.libs.ads.adnets.unityads.features.Placement
import com.brirarix.libs.ads.adnets.unityads.features.PlacementRepository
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

interface DependencyResolver {
    fun createUnityAdsLoadListener(
        emitter: SingleEmitter<AdCacheResult>,
        placement: Placement,
        placementRepository: PlacementRepository,
        logger: Logger
    ): UnityAdsLoadListener

    /**
     * Unlike the load listener, the show listener gets an ObservableEmitter rather than a
     * SingleEmitter, since one show can yield several AdShowEvent values over time.
     */
    fun createUnityAdsShowListener(
        adType: AdType,
        emitter: ObservableEmitter<AdShowEvent>,
        logger: Logger
    ): UnityAdsShowListener

    fun createWaterfallFeature(
        logger: Logger
    ): WaterfallFeature

    fun createRealTimeBiddingFeature(
        logger: Logger
    ): RealTimeBiddingFeature

    fun createWaterfallPlacementService(activity: Activity): WaterfallPlacementService

    fun createSdkInitializationListener(
        emitter: SingleEmitter<InitializationResult>,
        logger: Logger
    ): SdkInitializationListener

    /**
     * Both placement services need an Activity, so they can only be created once one is available
     * to the caller.
     */
    fun createRealTimeBiddingPlacementService(activity: Activity): RealTimeBiddingPlacementService

    fun createProviderInfo(): ProviderInfo

    fun createPlacementRepository(): PlacementRepository

    fun createShowOptions(): UnityAdsShowOptions

    fun createLoadOptions(): UnityAdsLoadOptions

    fun createAdId(): String
}
