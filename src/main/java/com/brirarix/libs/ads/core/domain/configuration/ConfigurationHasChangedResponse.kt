/*
 * Result of a configuration check that wraps an AdsConfig and marks it as changed.
 */
package com.brirarix.libs.ads.core.domain.configuration

class ConfigurationHasChangedResponse(val adsConfig: AdsConfig) : ConfigChangedResponse
