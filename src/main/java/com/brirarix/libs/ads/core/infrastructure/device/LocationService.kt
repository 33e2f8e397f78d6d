/*
 * Both getters compute their value again on each read, so a change to the default locale or time
 * zone shows up on the next access.
 */
package com.brirarix.libs.ads.core.infrastructure.device

import com.brirarix.libs.ads.core.domain.auctions.GeoLocation
import com.brirarix.libs.ads.core.domain.auctions.GeoLocationBuilder
import java.util.Locale
import java.util.TimeZone

/**
 * Where the device is, as far as its settings tell: the locale's country and the time zone.
 */
class LocationService {
    val geolocation: GeoLocation
        get() {
            val country = Locale.getDefault().country
            // The locale's country code is used as both the country and the region.
            return GeoLocationBuilder().country(country).region(country).build()
        }

    val timeZone: TimeZone
        get() = TimeZone.getDefault()
}
