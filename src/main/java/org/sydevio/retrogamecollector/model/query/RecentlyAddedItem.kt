/*
 * Holds one recently added entry read from JSON: title, added-on and release values, console and
 * media id.
 */
package org.sydevio.retrogamecollector.model.query

import com.beust.klaxon.JsonObject

data class RecentlyAddedItem(val title: String, val addedOn: Int, val releaseDate: Int, val console: String, val mediaId: Int) {

    companion object {
        /**
         * Every field has a default: missing strings become an empty string and missing integers
         * 0, so absent keys still give a full item.
         */
        fun fromJson(jsonObject: JsonObject): RecentlyAddedItem {
            val item = RecentlyAddedItem(
                jsonObject.string("title") ?:"",
                jsonObject.int("addedOn") ?: 0,
                jsonObject.int("releaseDate") ?: 0,
                jsonObject.string("console") ?: "",
                jsonObject.int("mediaId") ?: 0)
            return item
        }
    }
}
