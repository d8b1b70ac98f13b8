/*
 * Builds a POST with an empty form body to the latest-articles JSON file on the Query host and
 * turns the reply into RGDArticle objects. The request is fixed when the object is constructed,
 * and a caller then passes the response text to transformer.
 */
package org.sydevio.retrogamecollector.services

import com.beust.klaxon.JsonArray
import com.beust.klaxon.JsonObject
import com.beust.klaxon.Parser
import okhttp3.FormBody
import okhttp3.Request
import org.sydevio.retrogamecollector.model.RGDArticle

class PGLatestRGDArticlesRequest : PGRequest<List<RGDArticle>> {

    companion object {
        private const val endpoint: String = "rgd/v0002/latestArticles.json"
    }

    /**
     * The empty FormBody still gives post() a body to send.
     */
    override val request: Request =
        FormBody.Builder()
            .build()

            .let {
                Request.Builder()
                    .url(NetworkCaller.networkAddress(endpoint, NetworkCaller.Host.Query, false))
                    .post(it)
                    .build()
            }

    override val transformer: (String) -> List<RGDArticle> = { json ->
        // Unparseable responses are treated as an empty list
        val result: Any? =
            try {
                // A root that parses but is a JSON object rather than an array also falls to the
                // else branch and gives an empty list.
                Parser().parse(StringBuilder(json))
            } catch (e: Exception) {
                null
            }
        when (result) {
            is JsonArray<*> -> result.map { RGDArticle.fromJson(it as JsonObject) }
            else -> emptyList()
        }
    }
}
