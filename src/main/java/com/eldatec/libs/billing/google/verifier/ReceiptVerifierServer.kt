/*
 * Defines the exchange with a receipt-checking server: verify sends a JSON body to the given
 * address and returns a Result whose code says success, keep trying or failure, plus the
 * server-signed fields.
 */
package com.eldatec.libs.billing.google.verifier

import org.json.JSONObject

/**
 * A server that checks purchase receipts.
 */
interface ReceiptVerifierServer {

    enum class ResultCode {
        SUCCESS,
        KEEP_TRYING,
        FAILURE
    }

    /**
     * The server's answer. On SUCCESS, timestamp and signature come from the server and are
     * checked against its key; the expiry is in seconds, 0 when none.
     */
    class Result(
        val code: ResultCode,
        val timestamp: String = "",
        val signature: String = "",
        val subscriptionExpireTimestampSec: Long = 0,
        val isFreeTrial: Boolean = false
    )

    fun verify(serverAddress: String, body: JSONObject): Result
}
