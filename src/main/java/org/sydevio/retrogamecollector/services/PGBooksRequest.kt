/*
 * Sends a search term as query parameter "q" to the books endpoint and parses the JSON reply into
 * Book models, passing the given Context to each conversion.
 */
package org.sydevio.retrogamecollector.services

import android.content.Context
import com.beust.klaxon.JsonArray
import com.beust.klaxon.JsonObject
import com.beust.klaxon.Parser
import org.sydevio.retrogamecollector.model.Book
import org.sydevio.retrogamecollector.services.NetworkCaller.Companion.networkAddress
import org.sydevio.retrogamecollector.services.NetworkCaller.Host

class PGBooksRequest(searchTerm: String, context: Context): PGRequest<List<Book>> {
    companion object {
        const val endpoint = "books.php"
    }

    override val request = PGGETRequestBuilder.request(
        networkAddress(endpoint, Host.Query, true),
        hashMapOf(
            "q" to searchTerm
        )
    )

    /**
     * A reply that is not a JSON array gives an empty list rather than null; the cast to
     * Iterable<JsonObject> cannot check element types, so each element goes to Book.fromJson as it
     * is.
     */
    override val transformer: (String) -> List<Book> = { body ->
        ((Parser().parse(StringBuilder(body)) as? JsonArray<*>) as? Iterable<JsonObject>)?.let { bookList ->
            bookList.map { book -> Book.fromJson(book, context) }
        } ?: listOf()
    }
}
