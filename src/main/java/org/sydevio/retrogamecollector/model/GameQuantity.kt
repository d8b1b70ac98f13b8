/*
 * Holds one owned count of an Item kind for a region and media id, and builds it from a JSON row
 * whose integer codes become enum values through fromDbValue.
 */
package org.sydevio.retrogamecollector.model

import com.beust.klaxon.JsonObject
import org.sydevio.retrogamecollector.datasource.fromDbValue
import org.sydevio.retrogamecollector.util.pgDouble
import org.sydevio.retrogamecollector.util.pgInt

data class GameQuantity(val region: GameRegion, val item: Item, val value: Int, val mediaId: Int = 0) :
        PGSyncObject() {

    enum class Item {
        Game,
        Manual,
        Box,
        Sealed,
        U1,
        U2,
        U3;

        companion object
    }

    companion object {
        // Returns null when region, item or media id is missing or unknown
        fun fromJson(jsonObject: JsonObject): GameQuantity? {
            val regionValue = jsonObject.pgInt("region")
            val itemValue = jsonObject.pgInt("item")
            val mediaId = jsonObject.pgInt("mediaid")
            var quantity: GameQuantity? = null
            if (regionValue != null && itemValue != null && mediaId != null) {
                val region = GameRegion.fromDbValue(regionValue)
                val item = Item.fromDbValue(itemValue)
                if (region != null && item != null) {
                    // A missing value falls back to 0 and a missing changedon to 0.0, so a row
                    // with only region, item and mediaid still yields an entry.
                    quantity = GameQuantity(region, item, jsonObject.pgInt("value") ?: 0, mediaId)
                    quantity.changedOn = jsonObject.pgDouble("changedon") ?: 0.0
                }
            }
            return quantity
        }
    }
}
