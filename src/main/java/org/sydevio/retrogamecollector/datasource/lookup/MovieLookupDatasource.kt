/*
 * Builds the movie-search lookup datasource, backed by TMDB, from an attribution, a localized
 * description and a provider. The provider refuses null or empty queries and sends a
 * PGMoviesRequest through the shared HTTP client. It then turns each movie into a lookup result
 * that carries both a thumbnail and a poster. The completion callback gets null when the query is
 * refused or the call fails, and gets a possibly empty list on success.
 */
package org.sydevio.retrogamecollector.datasource.lookup

import android.content.Context

import org.sydevio.retrogamecollector.R
import org.sydevio.retrogamecollector.coordinator.GlobalSessionManager
import org.sydevio.retrogamecollector.datasource.LookupDatasource
import org.sydevio.retrogamecollector.datasource.LookupDatasourceProvider
import org.sydevio.retrogamecollector.services.NetworkCaller
import org.sydevio.retrogamecollector.services.PGMoviesRequest

internal class MovieLookupDatasource
{
    companion object
    {
        private fun attribution(context: Context) = LookupDatasource.Attribution(context.getString(R.string.searchResultsProvidedBy) + " TMDB",
                                                                                 "https://www.themoviedb.org")

        fun datasource(context: Context): LookupDatasource
        {
            val attribution = attribution(context)
            val description = context.getString(R.string.movieSearchDescription)
            val provider    = Provider(context)

            return LookupDatasource(attribution, description, provider)
        }

        private class Provider(val context: Context): LookupDatasourceProvider
        {
            override fun doSearch(searchText: String?, completion: (List<LookupDatasource.Result>?) -> Unit)
            {
                // A null query gives a null optional chain, which `!= true` rejects together with
                // the empty string. Either way the callback fires at once and no request is made.
                if (searchText?.isNotEmpty() != true)
                {
                    completion(null)
                    return
                }

                // searchText is smart-cast to a non-null String at this point.
                val request = PGMoviesRequest(searchText, this.context)

                // Errors reach the error callback and complete with null; only a successful response
                // produces a list, which may be empty.
                NetworkCaller.call(pgrequest = request, client = GlobalSessionManager.httpClient, onResponse = { movies ->

                    completion(movies.map { movie ->
                        val infoItems = mutableListOf<LookupDatasource.InfoItem>()

                        // Unlike books, movies get no Publisher item. Their info list has zero
                        // items, or one when a release date is present.
                        movie.publishedDate?.let {
                            infoItems.add(LookupDatasource.InfoItem(infoItemType = LookupDatasource.InfoItemType.ReleaseDate,
                                                                    text = it))
                        }

                        // The poster becomes the large image while the thumbnail stays the list
                        // image. Either may be null.
                        LookupDatasource.Result(imageUrl     = movie.thumbnail,
                                                largeImageUrl = movie.poster,
                                                title         = movie.title,
                                                infoItems    = infoItems,
                                                largeDescription = movie.description)
                    })

                }, onError = { completion(null) })
            }
        }
    }
}
