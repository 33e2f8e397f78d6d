/*
 * Fetches the ads configuration through ConfigurationAPI and turns each response into a Success
 * value, an HTTPError value, or a stream error for 5xx codes. Error bodies are parsed into
 * ConfigurationResponseError with the injected Gson.
 */
package com.brirarix.libs.ads.core.infrastructure.configuration

import com.google.gson.Gson

import io.reactivex.Single

import okhttp3.ResponseBody

class HTTPConfigurationClient(
        private val configurationApi: ConfigurationAPI,
        private val gson: Gson
) : ConfigurationClient {

    override fun getConfiguration(queryParams: ConfigQueryParams): Single<ConfigurationResponseWrapper> {

        return configurationApi.getAdsConfiguration(queryParams.options, queryParams.customTags)
                .flatMap { response ->
                    Single.create<ConfigurationResponseWrapper> { emitter ->
                        if (response.isSuccessful) {
                            response.body()?.let {
                                emitter.onSuccess(ConfigurationResponseWrapper.Success(it))
                            } ?: run {
                                // A 2xx reply with no body becomes HTTPError; errorBody() is null
                                // here, so toError falls back to "empty response body".
                                emitter.onSuccess(ConfigurationResponseWrapper.HTTPError(response.code(), response.errorBody().toError()))
                            }
                        } else if( response.code() !in 500..599) {
                            emitter.onSuccess(ConfigurationResponseWrapper.HTTPError(response.code(), response.errorBody().toError()))
                        } else {
                            // Server errors fail the stream so callers can retry
                            emitter.onError(HttpException(response.code(), response.errorBody().toError().message))
                        }
                    }
                }
    }

    private fun ResponseBody?.toError(): ConfigurationResponseError {
        // A null or empty body makes fromJson return null, which selects the default error.
        return gson.fromJson<ConfigurationResponseError>(this?.string(), ConfigurationResponseError::class.java)
            ?: ConfigurationResponseError("empty response body")
    }
}
