/*
 * Describes an auction search for NetworkCaller: region and name are passed to PGGETRequestBuilder
 * for the versioned auctions endpoint, and a JSON array reply becomes AuctionListing values.
 */
package org.sydevio.retrogamecollector.services

import com.beust.klaxon.JsonArray
import com.beust.klaxon.JsonObject
import com.beust.klaxon.Parser
import okhttp3.Request
import org.sydevio.retrogamecollector.ui.gamedetail.AuctionListing

class PGAuctionsRequest (
        region: String,
        name: String
) : PGRequest<List<AuctionListing>> {
    override val request: Request
    override val transformer: (String) -> List<AuctionListing>

    companion object {
        const val endpoint = "auctions.php"
    }

    init {
        val inputs = HashMap<String, String>().apply {
            put("region", region)
            put("name", name)
        }
        val networkAddress = NetworkCaller.networkAddress(endpoint, NetworkCaller.Host.Query, true)
        request = PGGETRequestBuilder.request(networkAddress, inputs)

        // A reply that parses to anything other than a JSON array gives an empty list, so
        // NetworkCaller reports success with no listings instead of an error.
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
