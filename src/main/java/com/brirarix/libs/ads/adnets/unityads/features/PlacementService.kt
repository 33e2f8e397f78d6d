/*
 * Drives Unity Ads loading and showing for both waterfall and real-time-bidding flows, keeping
 * loaded placements in a repository. The cache methods build a Placement and pass it, the caller's
 * emitter and the repository to a load listener made by the resolver. The show methods take the
 * placement out of the repository before calling UnityAds.show, with a show listener bound to the
 * caller's emitter. hasCache looks placements up by id, while the bidding variants match on ad
 * type.
 */
package com.brirarix.libs.ads.adnets.unityads.features

import android.app.Activity

import com.brirarix.libs.ads.adnets.unityads.DependencyResolver
import com.brirarix.libs.ads.core.domain.AdType
import com.brirarix.libs.ads.core.domain.auctions.CacheBidParams
import com.brirarix.libs.ads.core.domain.providers.AdCacheResult
import com.brirarix.libs.ads.core.domain.providers.AdShowEvent
import com.brirarix.libs.ads.core.infrastructure.log.Logger
import com.brirarix.libs.ads.core.infrastructure.log.LoggingPackage
import com.unity3d.ads.UnityAds

import io.reactivex.ObservableEmitter
import io.reactivex.SingleEmitter

class PlacementService(
    private val activity: Activity,
    private val dependencyResolver: DependencyResolver
) : WaterfallPlacementService, RealTimeBiddingPlacementService {

    /**
     * Each service gets its own repository from the resolver, and every load listener it creates
     * receives this same instance.
     */
    private val placementRepository = dependencyResolver.createPlacementRepository()
    private val logger = Logger(PlacementService::class, LoggingPackage.AD_NET)

    override fun cache(
        placementId: String,
        emitter: SingleEmitter<AdCacheResult>,
        adType: AdType
    ) {
        logger.debug("cache", mapOf("placementId" to placementId, "adType" to adType))

        val placement = Placement(
            placementId = placementId,
            adType = adType
        )

        UnityAds.load(
            placementId,
            dependencyResolver.createUnityAdsLoadListener(
                emitter,
                placement,
                placementRepository,
                logger
            )
        )
    }

    override fun cacheRtb(
        cacheBidParams: CacheBidParams,
        emitter: SingleEmitter<AdCacheResult>
    ) {
        with(cacheBidParams) {
            logger.debug("cacheRtb", mapOf("adType" to adType, "placementId" to placementId, "payload" to payload))

            // Only one bidding placement per ad type is kept
            placementRepository.values
                .filter { it.adType == cacheBidParams.adType }
                .forEach { placementRepository.remove(it.placementId) }

            // The new adId is sent as the load's objectId and kept on the Placement, so showRtb
            // can pass the same id back in its show options.
            val adId = dependencyResolver.createAdId()

            val placement = Placement(
                placementId = placementId,
                adType = adType,
                adId = adId
            )

            // Fresh options are built for every load, carrying the adId and the bid payload as ad
            // markup.
            val loadOptions = dependencyResolver.createLoadOptions().apply {
                objectId = adId
                adMarkup = payload
            }

            UnityAds.load(
                placementId,
                loadOptions,
                dependencyResolver.createUnityAdsLoadListener(
                    emitter,
                    placement,
                    placementRepository,
                    logger
                )
            )
        }
    }

    override fun show(
        adType: AdType,
        placementId: String,
        emitter: ObservableEmitter<AdShowEvent>
    ) {
        logger.debug("show", mapOf("adType" to adType, "placementId" to placementId))

        // The entry is removed before showing, so the placement counts as used: hasCache returns
        // false from here on, and another show needs a fresh cache call.
        placementRepository.remove(placementId)

        val listener = dependencyResolver.createUnityAdsShowListener(adType, emitter, logger)

        UnityAds.show(activity, placementId, listener)
    }

    override fun showRtb(adType: AdType, emitter: ObservableEmitter<AdShowEvent>) {
        logger.debug("showRtb", mapOf("adType" to adType))

        // single throws when no stored placement, or more than one, has this ad type; the one
        // found is removed before showing.
        val placement = placementRepository.values.single { it.adType == adType }
            .also { placementRepository.remove(it.placementId) }

        val listener = dependencyResolver.createUnityAdsShowListener(placement.adType, emitter, logger)
        val showOptions = dependencyResolver.createShowOptions().apply { objectId = placement.adId }

        UnityAds.show(activity, placement.placementId, showOptions, listener)
    }

    override fun hasCache(placementId: String): Boolean {
        logger.debug("hasCache", mapOf("placementId" to placementId))

        return placementRepository.contains(placementId)
    }

    override fun hasCacheRtb(adType: AdType): Boolean {
        logger.debug("hasCacheRtb", mapOf("adType" to adType))

        // Matches on ad type alone, so any stored placement of that type makes this true.
        return placementRepository.values.any { it.adType == adType }
    }
}
