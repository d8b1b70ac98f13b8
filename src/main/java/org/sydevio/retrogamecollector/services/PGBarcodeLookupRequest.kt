/*
 * Builds a GET request that sends a barcode as query parameter "b" to the query host, and turns
 * the reply into a trimmed UTF-8 string.
 */
package org.sydevio.retrogamecollector.services

import android.util.Base64
import org.sydevio.retrogamecollector.services.NetworkCaller.Companion.networkAddress
import org.sydevio.retrogamecollector.services.NetworkCaller.Host

class PGBarcodeLookupRequest(barcode: String): PGRequest<String?> {
    companion object {
        const val endpoint = "barLookup.php"
    }

    /**
     * Built once at construction; the barcode is percent-encoded by the GET builder, not here.
     */
    override val request = PGGETRequestBuilder.request(
        networkAddress(endpoint, Host.Query, true),
        hashMapOf(
            "b" to barcode
        )
    )

    // The response is URL-safe Base64 text; blank results map to null
    override val transformer: (String) -> String? = { body ->
        val value = String(Base64.decode(body, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP), Charsets.UTF_8).trim()
        if (value.isEmpty()) { null } else { value }
    }
}
