/*
 * Fetches a URL with a blocking OkHttp GET request and returns the response body as text.
 */
package com.brirarix.renderer.infrastructure.vast.parser

import com.brirarix.renderer.domain.vast.parser.ResourceResolver
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.IOException

class HttpResourceResolver: ResourceResolver {
    private val client = OkHttpClient()

    override fun getResource(url: String): String {
        val request = Request.Builder()
                .url(url)
                .build()

        // The use block closes the response after reading, and any status outside 2xx throws an
        // IOException instead of returning a body.
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw IOException("Unexpected code $response")

            return response.body()!!.string()
        }
    }
}
