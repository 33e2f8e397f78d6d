/*
 * HttpTracker that sends each URL as a bare GET through one OkHttpClient reused for every call.
 */
package com.brirarix.renderer.infrastructure.vast.tracker

import com.brirarix.renderer.domain.vast.tracker.HttpTracker
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import java.io.IOException

/**
 * Fires each tracking GET asynchronously, so it may be called on the main thread. Responses and
 * failures are ignored.
 */
class OkHttpTracker : HttpTracker {
    private val client = OkHttpClient()

    override fun callHttp(url: String) {
        // An unparsable URL makes the builder throw here, out of callHttp, before any request is
        // queued.
        val request = Request.Builder()
            .url(url)
            .build()

        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) = Unit

            // Closing the response frees its connection; the body is never read.
            override fun onResponse(call: Call, response: Response) = response.close()
        })
    }
}
