/*
 * Asks the sync host to delete the custom collection named by console, posting auth and action in
 * the same JSON body, and reports success as a Boolean.
 */
package org.sydevio.retrogamecollector.services

import com.beust.klaxon.JsonObject
import com.beust.klaxon.Parser
import org.sydevio.retrogamecollector.model.sync.AuthInput
import org.sydevio.retrogamecollector.services.NetworkCaller.Companion.networkAddress
import org.sydevio.retrogamecollector.services.NetworkCaller.Host
import org.sydevio.retrogamecollector.util.pgString

class PGCustomCollectionRemoveRequest(authInput: AuthInput, console: String): PGRequest<Boolean> {
    companion object {
        const val endpoint = "settings.php"
        const val action = "removeCustomCollection"

        /**
         * True only when the reply parses to a JSON object whose "result" string is exactly "ok";
         * any other value, or a reply that is not an object, gives false.
         */
        private val outputFrom: (String) -> Boolean = { json ->
            val result = Parser().parse(StringBuilder(json)) as? JsonObject
            result != null && result.pgString("result") == "ok"
        }
    }

    override val request = PGJSONRequestBuilder.request(networkAddress(endpoint, Host.Sync, true),
        hashMapOf(
            "auth" to authInput,
            "action" to action,
            "console" to console
        )
    )

    override val transformer: (String) -> Boolean = outputFrom
}
