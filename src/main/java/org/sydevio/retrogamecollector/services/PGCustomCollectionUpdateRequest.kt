/*
 * Sends a new name and type for an existing custom collection, keyed by console, to the sync
 * host's settings endpoint and reports whether the reply was "ok". It uses the same endpoint and
 * the same reply check as the remove request; only the action and the extra fields differ.
 */
package org.sydevio.retrogamecollector.services

import com.beust.klaxon.JsonObject
import com.beust.klaxon.Parser
import org.sydevio.retrogamecollector.model.CollectorApp
import org.sydevio.retrogamecollector.model.sync.AuthInput
import org.sydevio.retrogamecollector.services.NetworkCaller.Companion.networkAddress
import org.sydevio.retrogamecollector.services.NetworkCaller.Host
import org.sydevio.retrogamecollector.util.pgString

class PGCustomCollectionUpdateRequest(authInput: AuthInput, console: String, name: String, collectionType: CollectorApp.CustomConsoleType): PGRequest<Boolean> {
    companion object {
        const val endpoint = "settings.php"
        const val action = "updateCustomCollection"

        private val outputFrom: (String) -> Boolean = { json ->
            val result = Parser().parse(StringBuilder(json)) as? JsonObject
            result != null && result.pgString("result") == "ok"
        }
    }

    /**
     * The type goes out as its rawValue, matching what the add request sends.
     */
    override val request = PGJSONRequestBuilder.request(networkAddress(endpoint, Host.Sync, true),
        hashMapOf(
            "auth" to authInput,
            "action" to action,
            "console" to console,
            "name" to name,
            "collectionType" to collectionType.rawValue
        )
    )

    override val transformer: (String) -> Boolean = outputFrom
}
