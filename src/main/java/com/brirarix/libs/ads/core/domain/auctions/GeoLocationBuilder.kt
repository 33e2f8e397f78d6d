/*
 * Assembles a GeoLocation through chained setters, each storing one value and returning the same
 * builder, then build copies the current values into a new GeoLocation.
 */
package com.brirarix.libs.ads.core.domain.auctions

class GeoLocationBuilder {

    private var latitude: Double = 0.0
    private var longitude: Double = 0.0
    private var city: String = ""
    private var country: String = ""
    private var region: String = ""
    /**
     * Fields not set before build keep these defaults: zero coordinates, empty strings and
     * InvalidGeoLocationType.
     */
    private var geoLocationType: GeoLocationType = GeoLocationType.InvalidGeoLocationType

    fun city(city: String): GeoLocationBuilder {
        this.city = city
        return this
    }

    fun country(country: String): GeoLocationBuilder {
        this.country = country
        return this
    }

    fun region(region: String): GeoLocationBuilder {
        this.region = region
        return this
    }

    fun geolocationType(geoLocationType: GeoLocationType): GeoLocationBuilder {
        this.geoLocationType = geoLocationType
        return this
    }

    fun latitude(latitude: Double): GeoLocationBuilder {
        this.latitude = latitude
        return this
    }

    fun longitude(longitude: Double): GeoLocationBuilder {
        this.longitude = longitude
        return this
    }

    /**
     * The builder keeps its values after build, so later setter calls change only GeoLocations
     * built afterwards.
     */
    fun build(): GeoLocation = GeoLocation(city, country, region, geoLocationType, latitude, longitude)
}
