/*
 * Fetches the custom collections for the given auth input from the sync host and maps the
 * "collections" array in the reply into CustomCollection models.
 */
package org.sydevio.retrogamecollector.services

import com.beust.klaxon.JsonObject
import com.beust.klaxon.Parser
import org.sydevio.retrogamecollector.model.CustomCollection
import org.sydevio.retrogamecollector.model.sync.AuthInput
import org.sydevio.retrogamecollector.services.NetworkCaller.Companion.networkAddress
import org.sydevio.retrogamecollector.services.NetworkCaller.Host

class PGCustomCollectionsRequest(authInput: AuthInput): PGRequest<List<CustomCollection>?> {
    companion object {
        const val endpoint = "settings.php"
        const val action = "getCustomCollections"

        /**
         * Gives null, not an empty list, when the reply is not an object or has no "collections"
         * array, so a failed read differs from an empty result; entries for which
         * CustomCollection.fromJson returns null are dropped.
         */
        private val outputFrom: (String) -> List<CustomCollection>? = { json ->
            val jsonObj = Parser().parse(StringBuilder(json)) as? JsonObject
            val collectionsJsonList = jsonObj?.get("collections") as? Iterable<JsonObject>

            collectionsJsonList?.mapNotNull { collectionJson ->
                CustomCollection.fromJson(collectionJson)
            }
        }
    }

    override val request = PGJSONRequestBuilder.request(networkAddress(endpoint, Host.Sync, true),
        hashMapOf(
            "auth" to authInput,
            "action" to action
        )
    )

    override val transformer: (String) -> List<CustomCollection>? = outputFrom
}
