/*
 * Sends a GET with no input fields to market/books.json on the Query host and reads the reply's
 * categories array into MarketCategory objects.
 */
package org.sydevio.retrogamecollector.services

import com.beust.klaxon.JsonArray
import com.beust.klaxon.JsonObject
import com.beust.klaxon.Parser
import okhttp3.Request
import org.sydevio.retrogamecollector.model.MarketCategory

class PGMarketRequest : PGRequest<List<MarketCategory>> {
    companion object {
        const val endpoint: String = "market/books.json"
    }

    override val request: Request =
        PGGETRequestBuilder.request(
            service = NetworkCaller.networkAddress(endpoint, NetworkCaller.Host.Query, false),
            inputFields = hashMapOf(),
        )

    /**
     * An empty list results when the root is not an object, or when "categories" is missing or not
     * an array; otherwise each element goes to MarketCategory.fromJson.
     */
    override val transformer: (String) -> List<MarketCategory> = { json ->
        val result: Any? = Parser().parse(StringBuilder(json))
        (result as? JsonObject)?.run { this["categories"] as? JsonArray<JsonObject> }
            ?.map { MarketCategory.fromJson(it) }
            ?: emptyList()
    }
}
