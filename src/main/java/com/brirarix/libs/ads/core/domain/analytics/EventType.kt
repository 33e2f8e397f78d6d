package com.brirarix.libs.ads.core.domain.analytics

/**
 * Maps each analytics event to the long name that is emitted, always prefixed with "ads:".
 * Constants are grouped by the ad flow they belong to: lifecycle, caching, viewing, auctions,
 * bidding, initialization and banner preload. Most long names are the constant name in kebab case,
 * but a few differ, so search by the long string when tracing emitted data.
 */
enum class EventType(val longName: String) {

    // Lifecycle Events
    lifeCycleEvent("ads:lifecycle-event"),

    // Cache Routine Events
    cacheRoutineStart("ads:cache-routine-start"),
    cacheRoutineFinished("ads:cache-routine-finished"),
    cacheRoutineError("ads:cache-routine-error"),
    cacheRequest("ads:cache-request"),
    cacheSuccess("ads:cache-success"),
    cacheFail("ads:cache-fail"),
    /**
     * Emitted as "ads:timeout", without the "cache" part.
     */
    cacheTimeout("ads:timeout"),

    // View Events
    viewStart("ads:view-start"),
    viewClose("ads:view-close"),
    viewRequest("ads:view-request"),
    viewError("ads:view-error"),
    viewClick("ads:view-click"),
    /**
     * Emitted as the short form "ads:cview", not derived from the constant name.
     */
    viewCompleted("ads:cview"),

    //AuctionRoutine Events
    auctionRoutineStart("ads:auction-routine-start"),
    auctionRequest("ads:auction-request"),
    exchangeLatency("ads:exchange-latency"),
    exchangeDisabled("ads:exchange-disabled"),
    auctionRoutineFinished("ads:auction-routine-finished"),

    //Rewarded video completion Events
    videoRewarded("ads:view-reward"),
    videoNotRewarded("ads:view-no-reward"),
    viewOpportunity("ads:view-opportunity"),
    missedOpportunity("ads:missed-opportunity"),
    displayFailed("ads:display-failed"),

    //Bidding Events
    bidRequest("ads:bid-request"),
    bidLatency("ads:bid-latency"),

    //CADS request Events
    cadsRequest("ads:cads-request"),
    cadsLatency("ads:cads-latency"),

    // Exception event
    exception("ads:exception"),

    // Initialization Events
    providerInitializationRoutineStart("ads:provider-initialization-routine-start"),
    providerInitializationRoutineFinished("ads:provider-initialization-routine-finished"),
    initializationRoutineStart("ads:initialization-routine-start"),
    initializationRoutineFinished("ads:initialization-routine-finished"),
    providerInitializationStart("ads:provider-initialization-start"),
    providerInitializationFinished("ads:provider-initialization-finished"),

    // Banner preload Events
    bannerPreloadRoutineStart("ads:banner-preload-routine-start"),
    /**
     * Last constant, so it takes no trailing comma.
     */
    bannerPreloadRoutineFinished("ads:banner-preload-routine-finished")
}
