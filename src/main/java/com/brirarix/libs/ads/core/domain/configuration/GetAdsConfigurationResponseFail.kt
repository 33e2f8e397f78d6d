/*
 * Failure outcome of fetching the ads configuration, carrying the thrown error.
 */
package com.brirarix.libs.ads.core.domain.configuration

class GetAdsConfigurationResponseFail(val error: Throwable) : GetAdsConfigurationResponse
