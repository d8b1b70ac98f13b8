/*
 * Decrypts Base64 text with AES in CBC mode using a key built by Store, and returns null on any
 * failure.
 */
package org.sydevio.retrogamecollector.datasource

import android.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

class BabelVault {
    data class Store(val parts: List<Int>) {
        /**
         * Divides each part by its position plus one, reverses the list and truncates each value
         * to a byte. For example, [3, 8] becomes [3, 4] and then [4, 3].
         */
        fun value(): ByteArray {
            return parts
                .mapIndexed { index, part -> part / (index + 1) }
                .reversed()
                .map { it.toByte() }
                .toByteArray()
        }
    }

    companion object {
        /**
         * Base64-decodes the input and decrypts it with a 16-byte IV and PKCS7 padding. It drops
         * the first 16 bytes of the plaintext and returns the rest as a String; any exception
         * gives null.
         */
        fun debabel(input: String): String? {
            val encryptedString = input
            val store = Store(
                listOf(
                    0,
                    0,
                    0,
                    0,
                    0,
                    0,
                    0,
                    0,
                    0,
                    0,
                    0,
                    0,
                    0,
                    0,
                    0,
                    0
                )
            )

            return try {
                val cipher = Cipher.getInstance("AES/CBC/PKCS7Padding")
                val secretKey = SecretKeySpec(String(store.value()).toByteArray(), "AES")
                val iv = ByteArray(16)
                System.arraycopy(iv, 0, iv, 0, 16)
                cipher.init(Cipher.DECRYPT_MODE, secretKey, IvParameterSpec(iv))
                val decoded = cipher.doFinal(Base64.decode(encryptedString, Base64.DEFAULT))

                return String(decoded.copyOfRange(16, decoded.size))
            } catch (e: Exception) {
                null
            }
        }
    }
}
