/*
 * Checks the format of account input and derives a digest from an email and password: hash
 * lowercases the email, wraps both in a fixed string and passes it to md5 for 32 hex digits.
 */
package org.sydevio.retrogamecollector.util

import java.math.BigInteger
import java.security.MessageDigest
import java.util.Locale
import java.util.regex.Pattern

class Verification {
    companion object {
        fun isValidEmail(email: String): Boolean {
            val pattern: Pattern = Pattern.compile(
                "^[a-zA-Z0-9_.+-]+@[a-zA-Z0-9-]+\\.[a-zA-Z0-9-.]+$"
            )
            return pattern.matcher(email).matches()
        }

        fun isValidPassword(password: String): Boolean {
            return password.length >= 5
        }

        fun hash(email: String, password: String): String {
            return md5("SampleStudio.example ACCOUNT: ${email.lowercase(Locale.getDefault())};pw:$password")
        }

        private fun md5(p: String): String {
            val md = MessageDigest.getInstance("MD5")
            md.reset()
            md.update(p.toByteArray())
            val digest = md.digest()
            // Signum 1 keeps the value positive; leading zero bytes are dropped, so the text can
            // be under 32 digits.
            var result = BigInteger(1, digest).toString(16)

            // Left-pad with zeros to the full 32 hex digits
            while (result.length < 32) {
                result = "0$result"
            }

            return result
        }

    }
}
