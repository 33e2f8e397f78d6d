/*
 * Common type for the outcomes of fetching the ads configuration.
 */
package com.brirarix.libs.ads.core.domain.configuration

interface GetAdsConfigurationResponse
