/*
 * Looks up the waterfall set up for a given ad type.
 */
package com.brirarix.libs.ads.core.domain

interface WaterfallsRepo {

    fun getWaterfallFor(adType: AdType): Waterfall
}
