/*
 * Verifies a store signature over purchase data with an RSA public key and answers with a plain
 * Boolean. verifyPurchase rejects empty input first, then decodes the key and signature and runs
 * the check. Every decoding or crypto exception becomes false, so callers never need their own
 * try.
 */
package org.sydevio.retrogamecollector.ui.overview

import android.util.Base64
import java.security.GeneralSecurityException
import java.security.KeyFactory
import java.security.PublicKey
import java.security.Signature
import java.security.spec.X509EncodedKeySpec

/**
 * Checks that purchase data was signed by the store: the signature must verify against the app's
 * public key (Base64, X.509) with SHA1withRSA. Anything that does not verify, including a key or
 * signature that cannot be decoded, counts as not verified.
 */
object PGBillingSecurityManager {
    /**
     * The key is read as an RSA key; signatureAlgorithm names the hash and padding that verify
     * uses.
     */
    private const val keyFactoryAlgorithm = "RSA"
    private const val signatureAlgorithm = "SHA1withRSA"

    fun verifyPurchase(base64PublicKey: String, data: String, signature: String): Boolean {
        // Any empty argument answers false before decoding starts, so an empty signature never
        // reaches Base64 or the verifier.
        if (base64PublicKey.isEmpty() || data.isEmpty() || signature.isEmpty()) {
            return false
        }
        return try {
            verify(generatePublicKey(base64PublicKey), data, Base64.decode(signature, Base64.DEFAULT))
        } catch (e: IllegalArgumentException) {
            false
        } catch (e: GeneralSecurityException) {
            false
        }
    }

    private fun generatePublicKey(encodedPublicKey: String): PublicKey {
        val decodedKey = Base64.decode(encodedPublicKey, Base64.DEFAULT)
        // The decoded bytes must be an X.509 SubjectPublicKeyInfo structure, the form
        // X509EncodedKeySpec expects.
        return KeyFactory.getInstance(keyFactoryAlgorithm).generatePublic(X509EncodedKeySpec(decodedKey))
    }

    private fun verify(publicKey: PublicKey, signedData: String, signatureBytes: ByteArray): Boolean {
        val verifier = Signature.getInstance(signatureAlgorithm)
        verifier.initVerify(publicKey)
        // Kotlin's toByteArray encodes with UTF-8, so the data is checked exactly as those UTF-8
        // bytes.
        verifier.update(signedData.toByteArray())
        return verifier.verify(signatureBytes)
    }
}
