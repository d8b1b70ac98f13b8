/*
 * Links a list id to a media id, read from a JSON row where missing ids become 0 and the changedon
 * time and vaporizeInt flag fill the inherited sync fields.
 */
package org.sydevio.retrogamecollector.model

import com.beust.klaxon.JsonObject
import org.sydevio.retrogamecollector.util.pgBoolean
import org.sydevio.retrogamecollector.util.pgDouble
import org.sydevio.retrogamecollector.util.pgInt

data class GameRawList(var listId: Int, var mediaId: Int) : PGSyncObject() {

    companion object {
        fun fromJson(jsonObject: JsonObject): GameRawList {
            val listId = jsonObject.pgInt("listid") ?: 0
            val mediaId = jsonObject.pgInt("mediaid") ?: 0
            val list = GameRawList(listId, mediaId)

            list.changedOn = jsonObject.pgDouble("changedon") ?: 0.0
            list.vaporize = pgBoolean(jsonObject, "vaporizeInt")

            return list

        }

    }

}
