/*
 * Runs one server verification off the main thread and turns its Result into a listener callback
 * or a retry request. Tasks share a SyncData object used as a lock, and its finished flag lets
 * only the first conclusive result reach the listener; later or cancelled tasks return silently.
 * SUCCESS is accepted only after the server's signature over the purchase data is checked with the
 * embedded key. KEEP_TRYING and exceptions go to onRetry with a RetryInfo carrying the same sync,
 * purchase and listener. Listener callbacks run on the background thread.
 */
package com.eldatec.libs.billing.google.verifier

import android.os.AsyncTask

import com.eldatec.libs.billing.google.PurchaseCompat
import com.eldatec.libs.core.Logger

import org.json.JSONObject

/**
 * This task contacts the server and tries to validate the purchase receipt based on a key that only
 * exists on the device, but includes a signature calculated with a private key on the server
 */
class ValidateReceiptTask(private val server: ReceiptVerifierServer,
                          private val serverAddress: String,
                          private val body: JSONObject,
                          private val purchase: PurchaseCompat,
                          private val sync: SyncData,
                          private val listener: ReceiptVerifier.ReceiptValidatorListener,
                          private val onRetry: (RetryInfo) -> Unit) : AsyncTask<Void, Void, Void?>() {
    companion object {
        /**
         * Key text handed to Security.generatePublicKey in verifySignature.
         */
        private const val SECURITY_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAqViqYJBJdZaX4zq0eFzYnYo8RvfdI7tBmk65ova6z8AV5ZLpqDRFj9tPaDc1k8Tetbd+YXPEIAxeG4E3lg/kjkNOyrUVf16bxBlpFJokCE0x7wh/7QENw9OzoMvdeOD0AllKre+oV0yo/BasHQPzzuzkmzXGvPk1t3SOioeWl00N1lfwwJ8vsvaf80OwQJLTkxeZxBBTRogX4fK3e624pYUpboPZhyf4RdWnX1YzLnTmFhxe9EN4Q52KsCLpiMj1UAInoIF51Gp5hE5ht7xxgGoMKvCnjuqKPN98DuUT74R2gtdI88EUuX6Eo1f0vcHgqiMk0UCZmpNlE3Dj+O5RLQIDAQAB"
    }

    /**
     * Set by onCancelled and read under the lock once the network call returns.
     */
    private var aborted: Boolean = false

    override fun doInBackground(vararg voids: Void): Void? {
        try {
            // The network call runs outside the lock, so tasks sharing sync do not block each
            // other while waiting on the server.
            val result = server.verify(serverAddress, body)
            synchronized(sync) {
                // Returns with no callback if another task already concluded or this one was
                // cancelled.
                if (aborted || sync.finished) return null
                when (result.code) {
                    ReceiptVerifierServer.ResultCode.SUCCESS -> {
                        // finished is set before the signature check, so a signature mismatch also
                        // concludes every task sharing this sync.
                        sync.finished = true
                        // Security check through signature
                        if (verifySignature(result)) {
                            if (purchase.isSubscription && result.subscriptionExpireTimestampSec > 0L)
                                // The server sends seconds and the purchase stores milliseconds:
                                // 1,234 s becomes 1,234,000 ms. When the value is zero, the
                                // purchase keeps its own expiry.
                                purchase.subscriptionExpireTime = result.subscriptionExpireTimestampSec * 1000
                            purchase.isFreeTrial = result.isFreeTrial
                            listener.onValidReceipt(purchase)
                        } else listener.onInvalidReceipt(purchase)
                    }
                    // finished stays false here, so a retried task can still deliver a result.
                    ReceiptVerifierServer.ResultCode.KEEP_TRYING -> onRetry(RetryInfo(sync, purchase, listener))
                    ReceiptVerifierServer.ResultCode.FAILURE -> {
                        sync.finished = true
                        listener.onInvalidReceipt(purchase)
                    }
                }
            }
        } catch (ex: Exception) {
            // Failures from verify or from listener callbacks both lead to a retry request.
            Logger.warn(this, ex)
            onRetry(RetryInfo(sync, purchase, listener))
        }
        return null
    }

    /**
     * cancel can arrive after doInBackground has passed its aborted check, in which case the
     * result is still delivered.
     */
    override fun onCancelled() {
        aborted = true
    }

    private fun verifySignature(result: ReceiptVerifierServer.Result): Boolean {
        return try {
            val key = Security.generatePublicKey(SECURITY_KEY)
            // The signed string is token, sku, purchase signature and server timestamp in that
            // order. The expiry seconds are appended only when positive, matching how the result
            // reports an absent expiry.
            var signedData = purchase.token + purchase.sku + purchase.signature + result.timestamp
            if (result.subscriptionExpireTimestampSec > 0L) signedData += result.subscriptionExpireTimestampSec
            Security.verify(key, signedData, result.signature)
        } catch (ex: Exception) {
            Logger.warn(this, ex)
            onRetry(RetryInfo(sync, purchase, listener))
            false
        }
    }

    /**
     * Being an inner class, each RetryInfo also holds a reference to the task that created it.
     */
    inner class RetryInfo(val sync: SyncData,
                          val purchase: PurchaseCompat,
                          val listener: ReceiptVerifier.ReceiptValidatorListener)
}
