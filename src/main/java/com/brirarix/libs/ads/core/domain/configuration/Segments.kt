/*
 * Holds one segment per ad type, which callers pick through getSegmentForAdType; emptySegments
 * builds an instance whose three segments are all empty.
 */
package com.brirarix.libs.ads.core.domain.configuration

import com.brirarix.libs.ads.core.domain.AdType

data class Segments(
    val bannerSegment: Segment,
    val interstitialSegment: Segment,
    val rewardedSegment: Segment
) {
    companion object {
        fun emptySegments(): Segments {
            return Segments(Segment.emptySegment(), Segment.emptySegment(), Segment.emptySegment())
        }
    }

    /**
     * The when has no else branch, so any AdType value added later fails to compile here until it
     * is mapped.
     */
    fun getSegmentForAdType(adType: AdType): Segment {
        return when (adType) {
            AdType.BANNER -> bannerSegment
            AdType.INTERSTITIAL -> interstitialSegment
            AdType.REWARDED_VIDEO -> rewardedSegment
        }
    }
}
