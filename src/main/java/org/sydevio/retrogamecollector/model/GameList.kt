/*
 * Represents a user game list with a name, media entries, an id, an optional master-list tag, an
 * exclude flag and inherited sync fields. fromJson fills only the name, id, tag and sync fields.
 * updateWithCollectionValuesFrom copies the list-specific values from another instance.
 */
package org.sydevio.retrogamecollector.model

import com.beust.klaxon.JsonObject
import org.sydevio.retrogamecollector.model.query.MasterListTag
import org.sydevio.retrogamecollector.util.pgBoolean
import org.sydevio.retrogamecollector.util.pgDouble
import org.sydevio.retrogamecollector.util.pgInt

data class GameList(
    var name: String,
    var mediaIds: MutableList<GameRawList>,
    val listId: Int,
    var tag: MasterListTag?,
    var exclude: Boolean
) : PGSyncObject() {
    companion object {
        /**
         * Parse a single Json object into a GameList
         */
        fun fromJson(jsonObject: JsonObject): GameList {
            return GameList(
                jsonObject.string("name") ?: "",
                ArrayList(),
                jsonObject.pgInt("listid") ?: 0,
                MasterListTag.fromValue(jsonObject.string("tag") ?: ""),
                false
            ).apply {
                changedOn = jsonObject.pgDouble("changedon") ?: 0.0
                vaporize = pgBoolean(jsonObject, "vaporizeInt")
            }
        }
    }

    /**
     * Copies the collection specific values from another GameList instance
     */
    fun updateWithCollectionValuesFrom(list: GameList) {
        name = list.name
        // Assigns the same list reference, so later changes to either instance's mediaIds affect
        // both.
        mediaIds = list.mediaIds
        tag = list.tag
        exclude = list.exclude
    }
}
