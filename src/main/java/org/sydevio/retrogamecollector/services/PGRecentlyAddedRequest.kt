/*
 * Posts an empty form to a release-list JSON file on the Query host and maps the returned array to
 * RecentlyAddedItem objects. The file is chosen by the app identifier, with ALL in its place when
 * collectorApp is null.
 */
package org.sydevio.retrogamecollector.services

import com.beust.klaxon.JsonArray
import com.beust.klaxon.JsonObject
import com.beust.klaxon.Parser
import okhttp3.FormBody
import okhttp3.Request
import org.sydevio.retrogamecollector.model.CollectorApp
import org.sydevio.retrogamecollector.model.query.RecentlyAddedItem

class PGRecentlyAddedRequest(collectorApp: CollectorApp?) : PGRequest<List<RecentlyAddedItem>> {
    companion object {
        private const val endpointPrefix: String = "releases/v1/rel"
        private const val endpointSuffix: String = ".json"
    }

    override val request: Request =
        FormBody.Builder()
            .build()

            .let {
                // A null app gives the path releases/v1/relALL.json, and identifier X gives
                // releases/v1/relX.json.
                Request.Builder()
                    .url(
                        NetworkCaller.networkAddress(
                            "$endpointPrefix${collectorApp?.identifier ?: "ALL"}$endpointSuffix",
                            NetworkCaller.Host.Query,
                            false,
                        ),
                    )
                    .post(it)
                    .build()
            }

    /**
     * Any root other than an array gives an empty list; each element must be a JSON object, or the
     * cast throws.
     */
    override val transformer: (String) -> List<RecentlyAddedItem> = { json ->
        val result: Any? = Parser().parse(StringBuilder(json))
        when (result) {
            is JsonArray<*> -> result.map { RecentlyAddedItem.fromJson(it as JsonObject) }
            else -> emptyList()
        }
    }
}
