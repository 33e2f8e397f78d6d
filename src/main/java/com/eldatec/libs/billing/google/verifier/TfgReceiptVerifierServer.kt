/*
 * Posts a JSON body to a receipt-verification server with Apache HttpClient and maps the HTTP
 * response to a ReceiptVerifierServer.Result. Timeouts are set once in init, on the params of
 * whichever client is used. A 200 response is parsed into SUCCESS with timestamp, signature,
 * expiry and free-trial flag. Status 403, any 5xx, and any thrown exception become KEEP_TRYING,
 * and every other status becomes FAILURE.
 */
package com.eldatec.libs.billing.google.verifier

import com.eldatec.libs.core.Logger

import org.apache.http.HttpStatus
import org.apache.http.client.HttpClient
import org.apache.http.client.methods.HttpPost
import org.apache.http.entity.StringEntity
import org.apache.http.impl.client.DefaultHttpClient
import org.apache.http.params.BasicHttpParams
import org.apache.http.params.HttpConnectionParams
import org.apache.http.util.EntityUtils
import org.json.JSONObject

/**
 * Uses the TfgReceiptVerifier server to validate a purchase.
 */
class TfgReceiptVerifierServer(private val httpClient: HttpClient = DefaultHttpClient(BasicHttpParams())): ReceiptVerifierServer {
    companion object {
        /**
         * Milliseconds, used for both the connection timeout and the socket read timeout.
         */
        private const val TIMEOUT = 10000 // 10 seconds
    }

    /**
     * This changes the params of an injected client as well, so a caller-supplied client also gets
     * these timeouts.
     */
    init {
        HttpConnectionParams.setConnectionTimeout(httpClient.params, TIMEOUT)
        HttpConnectionParams.setSoTimeout(httpClient.params, TIMEOUT)
    }

    override fun verify(serverAddress: String, body: JSONObject): ReceiptVerifierServer.Result {
        var result:ReceiptVerifierServer.Result
        val httpPost = HttpPost(serverAddress)
        httpPost.entity = StringEntity(body.toString())
        httpPost.setHeader("Accept", "application/json")
        httpPost.setHeader("Content-type", "application/json")
        try {
            val verificationResult = httpClient.execute(httpPost)
            val statusLine = verificationResult.statusLine
            val statusCode = statusLine.statusCode
            // Reading the entity into a string consumes it, so the body is read once here and
            // reused for logging and parsing.
            val responseString = EntityUtils.toString(verificationResult.entity)
            Logger.log(this, "Validation result: code=%d, response=%s", statusCode, responseString)
            if (statusCode == HttpStatus.SC_OK) {
                val resJSON = JSONObject(responseString)
                // optString yields an empty string when the field is missing. toLongOrNull then
                // turns an empty or non-numeric value into 0, which ValidateReceiptTask treats as
                // having no expiry.
                val subExpirationStr = resJSON.optString("sub_expiration_ts")
                val isFreeTrial = resJSON.optBoolean("is_free_trial")
                // getString throws when timestamp or signature is missing. The catch below turns
                // that into KEEP_TRYING rather than FAILURE.
                result = ReceiptVerifierServer.Result(ReceiptVerifierServer.ResultCode.SUCCESS,
                        resJSON.getString("timestamp"),
                        resJSON.getString("signature"),
                        subExpirationStr.toLongOrNull() ?: 0,
                        isFreeTrial)
            } else if (statusCode == HttpStatus.SC_FORBIDDEN || statusCode >= 500)
                // Forbidden and server-side errors are treated as temporary, so the caller may
                // retry.
                result = ReceiptVerifierServer.Result(ReceiptVerifierServer.ResultCode.KEEP_TRYING)
            else
                result = ReceiptVerifierServer.Result(ReceiptVerifierServer.ResultCode.FAILURE)
        } catch (ex: Exception) {
            Logger.log(this, "Exception: %s", ex.message)
            // Timeouts, I/O errors and JSON parse errors all map here, so an exception never
            // yields FAILURE.
            result = ReceiptVerifierServer.Result(ReceiptVerifierServer.ResultCode.KEEP_TRYING)
        }
        return result
    }
}
