/*
 * Result of a configuration check that carries the Throwable that made it fail.
 */
package com.brirarix.libs.ads.core.domain.configuration

class ConfigurationErrorResponse(val error: Throwable) : ConfigChangedResponse
