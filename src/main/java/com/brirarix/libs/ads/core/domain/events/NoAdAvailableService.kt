/*
 * Throttles no-ad reporting per ad type. markNoAdAvailableOccurred stores the timer's current time
 * in the repository, and the later checks compare the time elapsed since then with the configured
 * minimum gap.
 */
package com.brirarix.libs.ads.core.domain.events

import com.brirarix.libs.ads.core.domain.AdType
import com.brirarix.libs.ads.core.domain.configuration.AdsConfig
import com.brirarix.libs.ads.core.infrastructure.device.time.Timer
import java.util.concurrent.TimeUnit

class NoAdAvailableService(
    private val noAdAvailableRepository: NoAdAvailableRepository,
    private val timer: Timer,
    private val adsConfig: AdsConfig
) {

    fun markNoAdAvailableOccurred(adType: AdType) {
        val time = timer.currentTimeMillis()
        noAdAvailableRepository.put(adType, time)
    }

    /**
     * True when nothing was recorded or the gap has passed; with a minimum of 30000 ms, 25000 ms
     * elapsed gives false and 30000 gives true.
     */
    fun shouldBeMarkedAsNoAdAvailable(adType: AdType): Boolean {
        val noAdsInformationToMeasureTime = noAdAvailableRepository.get(adType)
        return noAdsInformationToMeasureTime == null || timer.elapsedTimeSince(
            noAdsInformationToMeasureTime.timestamp,
            TimeUnit.MILLISECONDS
        ) >= adsConfig.minTimeBetweenOpportunitiesInMilliseconds
    }

    fun getTimeSinceLastOpportunity(adType: AdType): Long {
        val noAdsInformationToMeasureTime = noAdAvailableRepository.get(adType)
        // Returns 0 when never marked, the same value as a mark made this instant.
        return if (noAdsInformationToMeasureTime != null) {
            timer.elapsedTimeSince(
                noAdsInformationToMeasureTime.timestamp,
                TimeUnit.MILLISECONDS
            )
        } else 0L
    }

    fun getMinTimeBetweenOpportunities() = adsConfig.minTimeBetweenOpportunitiesInMilliseconds
}
