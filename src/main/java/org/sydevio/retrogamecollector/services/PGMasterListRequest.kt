/*
 * Posts an empty form to a per-app JSON list file on the Query host and maps the returned array to
 * MasterList entries. The file name places the app identifier between two fixed parts.
 */
package org.sydevio.retrogamecollector.services

import com.beust.klaxon.JsonArray
import com.beust.klaxon.JsonObject
import com.beust.klaxon.Parser
import okhttp3.FormBody
import okhttp3.Request
import org.sydevio.retrogamecollector.model.CollectorApp
import org.sydevio.retrogamecollector.model.query.MasterList

class PGMasterListRequest(collectorApp: CollectorApp) : PGRequest<List<MasterList>> {
    companion object {
        private const val endpointPrefix: String = "lists/lists"
        private const val endpointSuffix: String = ".json"
    }

    override val request: Request =
        FormBody.Builder()
            .build()

            .let {
                // The parts are joined with no separator, so identifier X gives the path
                // lists/listsX.json.
                Request.Builder()
                    .url(
                        NetworkCaller.networkAddress(
                            "$endpointPrefix${collectorApp.identifier}$endpointSuffix",
                            NetworkCaller.Host.Query,
                            false,
                        ),
                    )
                    .post(it)
                    .build()
            }

    /**
     * A root that is not an array gives an empty list; each element is cast to JsonObject, so an
     * element of another kind throws ClassCastException.
     */
    override val transformer: (String) -> List<MasterList> = { json ->
        val result: Any? = Parser().parse(StringBuilder(json))
        when (result) {
            is JsonArray<*> -> result.map { MasterList.fromJson(it as JsonObject) }
            else -> emptyList()
        }
    }
}
