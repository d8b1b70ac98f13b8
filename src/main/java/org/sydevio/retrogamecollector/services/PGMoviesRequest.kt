/*
 * Searches for movies by sending the search term, plus a fixed type of "movie", as GET fields to
 * movies.php on the Query host, then maps the JSON array reply to Movie objects. The constructor's
 * Context is captured by the transformer lambda and handed to every Movie.fromJson call.
 */
package org.sydevio.retrogamecollector.services

import android.content.Context
import com.beust.klaxon.JsonArray
import com.beust.klaxon.JsonObject
import com.beust.klaxon.Parser
import okhttp3.Request
import org.sydevio.retrogamecollector.model.Movie

class PGMoviesRequest(
    searchTerm: String,
    context: Context,
) : PGRequest<List<Movie>> {
    companion object {
        const val endpoint: String = "movies.php"
        const val mediaType: String = "movie"
    }

    override val request: Request =

        PGGETRequestBuilder.request(
            service =
                NetworkCaller.networkAddress(
                    endpoint,
                    NetworkCaller.Host.Query,
                    true,
                ),
            inputFields =
                hashMapOf(
                    "q" to searchTerm,
                    "type" to mediaType,
                ),
        )

    /**
     * A root that is not an array gives an empty list.
     */
    override val transformer: (String) -> List<Movie> = { json ->
        val result: Any? = Parser().parse(StringBuilder(json))
        when (result) {
            is JsonArray<*> -> result.map { Movie.fromJson(it as JsonObject, context) }
            else -> emptyList()
        }
    }
}
