/*
 * Builds a POST request with an empty form body for one collector app's reference game database,
 * then turns the JSON reply into a list of reference games. A reply that parses to anything other
 * than a JSON object gives an empty list.
 */
package org.sydevio.retrogamecollector.services

import com.beust.klaxon.JsonObject
import com.beust.klaxon.Parser
import okhttp3.FormBody
import okhttp3.Request
import org.sydevio.retrogamecollector.model.CollectorApp
import org.sydevio.retrogamecollector.model.query.ReferenceDB
import org.sydevio.retrogamecollector.model.query.ReferenceDBGame

class PGReferenceDBRequest(collectorApp: CollectorApp) : PGRequest<List<ReferenceDBGame>> {
    override val request: Request

    override val transformer : (String) -> List<ReferenceDBGame> = { jsonString ->
        val jo = Parser().parse(StringBuilder(jsonString)) as? JsonObject
        val dbRef = if (jo == null) {
            null
        } else {
           ReferenceDB.fromJson(jo).referenceGames
        }
        dbRef ?: listOf()
    }

    init {
        // With identifier abc the path becomes dbref/v3/dbabc.json, with no separator added
        // between the parts.
        val endpoint = "${endpointPrefix}${collectorApp.identifier}${endpointSuffix}"
        val url = NetworkCaller.networkAddress(endpoint, NetworkCaller.Host.Query, false)
        val body = FormBody.Builder().build()
        request = Request.Builder().url(url).post(body).build()
    }

    companion object {

        private const val endpointPrefix = "dbref/v3/db"

        private const val endpointSuffix = ".json"
    }
}
