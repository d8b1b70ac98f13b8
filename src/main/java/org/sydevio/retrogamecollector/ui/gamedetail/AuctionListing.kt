/*
 * Models one auction listing and builds it from a lookup's JSON object, filling in defaults for
 * missing fields.
 */
package org.sydevio.retrogamecollector.ui.gamedetail

import com.beust.klaxon.JsonObject
import org.sydevio.retrogamecollector.util.pgDouble
import org.sydevio.retrogamecollector.util.pgInt
import org.sydevio.retrogamecollector.util.pgString

/**
 * One auction as the auctions and auction-watch lookups return it. addedOn is in seconds, like the
 * stored last-viewed and last-notified timestamps it is compared with.
 */
data class AuctionListing(
    val title: String,
    val price: Double,
    val currency: String,
    val imageUrl: String?,
    val auctionUrl: String,
    val addedOn: Int
) {
    /**
     * imageUrl is the only field left null when it is absent. AuctionsAdapter treats null like an
     * empty URL and shows its thumbnail.
     */
    companion object {
        /**
         * Missing text becomes empty and a missing price 0.0; a missing addedOn becomes 0, so such
         * a listing never counts as new.
         */
        fun fromJson(jsonObject: JsonObject): AuctionListing =
            AuctionListing(
                jsonObject.pgString("title") ?: "",
                jsonObject.pgDouble("price") ?: 0.0,
                jsonObject.pgString("currency") ?: "",
                jsonObject.pgString("imageUrl"),
                jsonObject.pgString("auctionUrl") ?: "",
                jsonObject.pgInt("addedOn") ?: 0
            )
    }
}
