/*
 * Checks RSA signatures over text from the receipt server. generatePublicKey turns base64 X.509
 * key text into a PublicKey, and verify then applies SHA1withRSA to the data's bytes.
 */
package com.eldatec.libs.billing.google.verifier

import android.util.Base64
import java.security.KeyFactory
import java.security.PublicKey
import java.security.Signature
import java.security.spec.X509EncodedKeySpec

/**
 * Checks the receipt server's RSA signatures.
 */
object Security {

    private const val SIGNATURE_ALGORITHM = "SHA1withRSA"

    /**
     * An X.509 RSA public key from its base64 text.
     */
    fun generatePublicKey(encodedPublicKey: String): PublicKey {
        val decodedKey = Base64.decode(encodedPublicKey, Base64.DEFAULT)
        return KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(decodedKey))
    }

    /**
     * True only when signature (base64) signs signedData with the key.
     */
    fun verify(publicKey: PublicKey, signedData: String, signature: String): Boolean {
        // A signature that is not valid base64 counts as a mismatch instead of throwing.
        val signatureBytes = try {
            Base64.decode(signature, Base64.DEFAULT)
        } catch (e: IllegalArgumentException) {
            return false
        }
        val verifier = Signature.getInstance(SIGNATURE_ALGORITHM)
        verifier.initVerify(publicKey)
        // Kotlin's toByteArray encodes as UTF-8, so the server must sign the same UTF-8 bytes.
        verifier.update(signedData.toByteArray())
        return verifier.verify(signatureBytes)
    }
}
