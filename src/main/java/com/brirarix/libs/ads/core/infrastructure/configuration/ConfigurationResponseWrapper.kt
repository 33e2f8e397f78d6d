/*
 * Models the outcome of a configuration fetch: a parsed response, an HTTP status code with its
 * error body, or a thrown network failure.
 */
package com.brirarix.libs.ads.core.infrastructure.configuration

sealed class ConfigurationResponseWrapper {

    data class Success(val success: ConfigurationResponse) : ConfigurationResponseWrapper()

    data class HTTPError(val code: Int, val error: ConfigurationResponseError) : ConfigurationResponseWrapper()

    data class NetworkError(val error: Throwable) : ConfigurationResponseWrapper()

}
