/*
 * Builds the book-search lookup datasource, backed by Google Books, from three parts: an
 * attribution, a localized description and a provider that runs the search. The companion's
 * factory puts these parts together. When asked to search, the provider checks the query, sends a
 * PGBooksRequest over the shared HTTP client and maps each returned book to a generic lookup
 * result. Results come back through a completion callback, where null means the search was refused
 * or failed.
 */
package org.sydevio.retrogamecollector.datasource.lookup

import android.content.Context

import org.sydevio.retrogamecollector.R
import org.sydevio.retrogamecollector.coordinator.GlobalSessionManager
import org.sydevio.retrogamecollector.datasource.LookupDatasource
import org.sydevio.retrogamecollector.datasource.LookupDatasourceProvider
import org.sydevio.retrogamecollector.services.NetworkCaller
import org.sydevio.retrogamecollector.services.PGBooksRequest

internal class BookLookupDatasource
{
    companion object
    {
        // The attribution pairs the localized prefix, with the provider name appended, and the
        // site URL.
        private fun attribution(context: Context) = LookupDatasource.Attribution(context.getString(R.string.searchResultsProvidedBy) + " Google Books",
                                                                                 "https://books.google.com")

        fun datasource(context: Context): LookupDatasource
        {
            val attribution = attribution(context)
            val description = context.getString(R.string.bookSearchDescription)
            val provider    = Provider(context)

            return LookupDatasource(attribution, description, provider)
        }

        private class Provider(val context: Context): LookupDatasourceProvider
        {
            override fun doSearch(searchText: String?, completion: (List<LookupDatasource.Result>?) -> Unit)
            {
                // For null input, `searchText?.isNotEmpty()` is null, so `!= true` catches both
                // null and "" here. A string of spaces still passes and is sent.
                if (searchText?.isNotEmpty() != true)
                {
                    completion(null)
                    return
                }

                // After the check above, searchText is smart-cast to a non-null String.
                val request = PGBooksRequest(searchText, this.context)

                // Failures go through the error callback, which also completes with null; a search
                // with no hits yields an empty list instead.
                NetworkCaller.call(pgrequest = request, client = GlobalSessionManager.httpClient, onResponse = { books ->

                    completion(books.map { book ->
                        val infoItems = mutableListOf(LookupDatasource.InfoItem(infoItemType = LookupDatasource.InfoItemType.Publisher,
                                                                                text = book.author))

                        // The author is stored under the Publisher type and is always the first
                        // item, even when Book.fromJson left it as "". The release date follows
                        // only when it is present, so each result has one or two info items.
                        book.publishedDate?.let {
                            infoItems.add(LookupDatasource.InfoItem(infoItemType  = LookupDatasource.InfoItemType.ReleaseDate,
                                                                    text = it))
                        }

                        // Books carry only a thumbnail, so largeImageUrl is null and the thumbnail
                        // is the only image.
                        LookupDatasource.Result(imageUrl     = book.thumbnail,
                                                largeImageUrl = null,
                                                title         = book.title,
                                                infoItems    = infoItems,
                                                largeDescription = book.description)
                    })

                }, onError = { completion(null) })
            }
        }
    }
}
