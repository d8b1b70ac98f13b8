/*
 * Turns a Wikipedia article link into a GET request for that page's summary and returns the
 * reply's extract_html text, trimmed. The rewritten URL is used as a full endpoint, with an empty
 * header map.
 */
package org.sydevio.retrogamecollector.services

import com.beust.klaxon.JsonObject
import com.beust.klaxon.Parser
import okhttp3.Request

class PGWikiSummaryRequest(wikiUrl: String) : PGRequest<String?> {

    override val request: Request

    override val transformer: (String) -> String? = { jsonStr ->
        val jo = Parser().parse(StringBuilder(jsonStr)) as? JsonObject
        if (jo == null) {
            null
        } else {
            jo.string("extract_html")?.trim()
        }
    }

    init {
        // Every occurrence of wiki/ is replaced, so a link ending wiki/Pong ends
        // api/rest_v1/page/summary/Pong instead.
        val wikiApiUrl = wikiUrl.replace(wikiToReplace, wikiAPI)
        val url = NetworkCaller.networkAddress(wikiApiUrl, NetworkCaller.Host.FullEndpointProvided, false)
        val header = HashMap<String, String>()
        request = PGGETRequestBuilder.request(url, header)
    }

    companion object {
        const val wikiToReplace = "wiki/"
        const val wikiAPI      = "api/rest_v1/page/summary/"

        fun validate(wikiUrl: String?) : Boolean {
            if (wikiUrl == null) {
                return false
            }
            // A null or non-matching link returns false, and matches requires the whole string to
            // fit the pattern.
            return Regex("https://.*.wikipedia.org/wiki/.*").matches(wikiUrl)
        }
    }
}
