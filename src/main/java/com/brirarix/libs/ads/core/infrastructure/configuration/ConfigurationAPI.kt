/*
 * Declares the configuration request as a Retrofit GET that keeps the raw Response, so the caller
 * can see the status code.
 */
package com.brirarix.libs.ads.core.infrastructure.configuration

import io.reactivex.Single
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Query
import retrofit2.http.QueryMap

/**
 * The configuration server's one request: the device and session values as query parameters, the
 * custom segmentation tags as a repeated "tags" parameter.
 */
interface ConfigurationAPI {
    /**
     * Each tag becomes its own "tags" parameter; an empty set adds none.
     */
    @GET("configuration")
    fun getAdsConfiguration(
        @QueryMap options: Map<String, String>,
        @Query("tags") customTags: Set<String>
    ): Single<Response<ConfigurationResponse>>
}
