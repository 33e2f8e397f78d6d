/*
 * Holds a location for auction requests; city is fixed, the rest can change.
 */
package com.brirarix.libs.ads.core.domain.auctions

class GeoLocation(
    val city: String,
    var country: String,
    var region: String,
    var geoLocationType: GeoLocationType,
    var latitude: Double,
    var longitude: Double
)
