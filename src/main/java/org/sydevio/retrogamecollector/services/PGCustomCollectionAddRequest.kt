/*
 * Asks the sync host to create a named custom collection of a given type, posting auth, action,
 * name and the type's raw value as one JSON object, and returns the "console" field of the reply.
 */
package org.sydevio.retrogamecollector.services

import com.beust.klaxon.JsonObject
import com.beust.klaxon.Parser
import org.sydevio.retrogamecollector.model.CollectorApp
import org.sydevio.retrogamecollector.model.sync.AuthInput
import org.sydevio.retrogamecollector.services.NetworkCaller.Companion.networkAddress
import org.sydevio.retrogamecollector.services.NetworkCaller.Host
import org.sydevio.retrogamecollector.util.pgString

class PGCustomCollectionAddRequest(authInput: AuthInput, name: String, collectionType: CollectorApp.CustomConsoleType): PGRequest<String?> {
    companion object {
        const val endpoint = "settings.php"
        const val action = "addCustomCollection"

        /**
         * Gives null when the reply is not a JSON object; otherwise it gives whatever pgString
         * reads from the "console" key.
         */
        private val outputFrom: (String) -> String? = { json ->
            val result = Parser().parse(StringBuilder(json)) as? JsonObject

            if (result == null) { null }
            else { result.pgString("console") }
        }
    }

    /**
     * wrapped defaults to false, so Klaxon serializes this map and it is posted as a raw
     * application/json body.
     */
    override val request = PGJSONRequestBuilder.request(networkAddress(endpoint, Host.Sync, true),
        hashMapOf(
            "auth" to authInput,
            "action" to action,
            "name" to name,
            "collectionType" to collectionType.rawValue
        )
    )

    override val transformer: (String) -> String? = outputFrom
}
