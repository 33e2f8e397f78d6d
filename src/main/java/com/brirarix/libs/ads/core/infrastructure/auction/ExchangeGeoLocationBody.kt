/*
 * Immutable location value: coordinates plus country, region and city, all non-null.
 */
package com.brirarix.libs.ads.core.infrastructure.auction

data class ExchangeGeoLocationBody(
    val latitude: Double,
    val longitude: Double,
    val country: String,
    val region: String,
    val city: String
)
