/*
 * Result of a configuration check that wraps an AdsConfig and marks it as unchanged.
 */
package com.brirarix.libs.ads.core.domain.configuration

class ConfigurationUnChangedResponse(val adsConfig: AdsConfig) : ConfigChangedResponse
