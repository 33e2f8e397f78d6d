/*
 * Performs the configuration request for the given query parameters and emits a response wrapper.
 */
package com.brirarix.libs.ads.core.infrastructure.configuration

import io.reactivex.Single

/**
 * Fetches the ads configuration for the given query.
 */
interface ConfigurationClient {
    fun getConfiguration(queryParams: ConfigQueryParams): Single<ConfigurationResponseWrapper>
}
