/*
 * Describes an auction watch lookup for NetworkCaller: one input entry per search term goes
 * through PGJSONRequestBuilder to the versioned query endpoint, and the reply is parsed into
 * AuctionListing values.
 */
package org.sydevio.retrogamecollector.services

import com.beust.klaxon.JsonArray
import com.beust.klaxon.JsonObject
import com.beust.klaxon.Parser
import okhttp3.Request
import org.sydevio.retrogamecollector.ui.gamedetail.AuctionListing
import org.sydevio.retrogamecollector.viewmodel.AuctionWatchCommunicator

class PGAuctionWatchRequest(
        searchTerms: List<AuctionWatchCommunicator.SearchTerm>,
        region: String,
        lookupOnly: Boolean
) : PGRequest<List<AuctionListing>> {
    override val request: Request
    override val transformer: (String) -> List<AuctionListing>

    companion object {
        const val endpoint = "auctionWatchLookup.php"
    }

    init {
        // Every entry repeats the shared region and the lookupOnly flag, sent as "true" or "false"
        // text; an empty term list produces an empty input list.
        val inputs = ArrayList<Map<String, String>>(searchTerms.size)
                .apply {
            searchTerms.forEach {
                add(mapOf(
                        "searchTerm" to it.searchTerm,
                        "region" to region,
                        "lookupOnly" to lookupOnly.toString()
                ))
            }
        }
        val networkAddress = NetworkCaller.networkAddress(
                endpoint, NetworkCaller.Host.Query, true)
        request = PGJSONRequestBuilder.request(networkAddress, inputs)

        // A reply that is not a JSON array, such as an object, yields an empty list instead of an
        // error.
        transformer = { json ->
            val parsed = Parser().parse(StringBuilder(json))
            if (parsed is JsonArray<*>)
                (parsed as JsonArray<JsonObject>).map {
                    AuctionListing.fromJson(it)
                } else
                listOf()
        }
    }
}
