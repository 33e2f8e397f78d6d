package com.brirarix.libs.ads.core.domain.auctions

import com.brirarix.libs.ads.core.domain.AdType
import com.brirarix.libs.ads.core.domain.events.AuctionRequestEvent
import com.brirarix.libs.ads.core.domain.events.DisplayEvent
import com.brirarix.libs.ads.core.domain.events.DomainEvent
import com.brirarix.libs.ads.core.domain.events.ProviderType
import com.brirarix.libs.ads.core.domain.providers.AdShowEventName
import com.brirarix.libs.ads.core.utils.RxUtils

import io.reactivex.Observable

/**
 *  This service subscribe to all [DomainEvent]s to calculate which providers should be excluded from auction.
 *  If it's already calculate and the caller ask for it, the service will respond with the right providers to be
 *  excluded. That's what happens when a real time bidding provider reports a view error.
 */
class AuctionProvidersExclusionService(
    private val domainEventsObservable: Observable<DomainEvent>
) {

    /**
     * At most one excluded provider per ad type; a later view error replaces the earlier one.
     */
    private val excludedProviders: MutableMap<AdType, String> = mutableMapOf()

    fun start() {
        domainEventsObservable.subscribe {
            when (it) {
                is DisplayEvent -> if (eventIsViewErrorAndRtb(it)) {
                    addExcludedProvider(it.adType, it.provider)
                }
                is AuctionRequestEvent -> {
                    // Any auction request for this ad type clears its exclusion.
                    includeAllProvidersInNextAuction(it.adType)
                }
            }
        }.apply {
            RxUtils.addToSubscriptions(this)
        }
    }

    /**
     * Null when no qualifying view error has been seen since the last auction request for this
     * type.
     */
    fun getExcludedProviderIfExists(adType: AdType): String? {
        return excludedProviders[adType]
    }

    private fun includeAllProvidersInNextAuction(adType: AdType) {
        excludedProviders.remove(adType)
    }

    private fun addExcludedProvider(adType: AdType, providerId: String) {
        excludedProviders[adType] = providerId
    }

    private fun eventIsViewErrorAndRtb(it: DisplayEvent) =
        it.type == AdShowEventName.ViewError && it.providerType == ProviderType.realTimeBidding
}
