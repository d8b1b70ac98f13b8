/*
 * Converts game lists between the app model and the sync payload, in which every field is a
 * string. fromList and fromLists build outgoing inputs, and Klaxon's Json annotations map each
 * property to its lowercase wire key. fromJson rebuilds an input from a parsed Klaxon object.
 */
package org.sydevio.retrogamecollector.model.sync

import com.beust.klaxon.Json
import com.beust.klaxon.JsonObject
import org.sydevio.retrogamecollector.model.GameList
import org.sydevio.retrogamecollector.util.pgIntValue

data class GameListInput(
        @Json(name = "listid") val listId: String,
        @Json(name = "name") val name: String,
        @Json(name = "changedon") val changedOn: String,
        @Json(name = "vaporize") val vaporize: String
) {
    companion object {
        fun fromList(list: GameList): GameListInput {
            // changedOn goes through toLong, so it is sent as a whole-number string.
            return GameListInput(
                    listId = list.listId.toString(),
                    name = list.name,
                    changedOn = list.changedOn.toLong().toString(),
                    vaporize = list.vaporize.pgIntValue()
            )
        }

        fun fromLists(lists: List<GameList>): List<GameListInput>? {
            // Converts each list in order, giving one input per list.
            return lists.map { fromList(it) }
        }

        fun fromJson(jsonObject: JsonObject): GameListInput {
            // Absent keys fall back to an empty string, and no field is validated here.
            return GameListInput(
                    listId = jsonObject.string("listid") ?: "",
                    name = jsonObject.string("name") ?: "",
                    changedOn = jsonObject.string("changedon") ?: "",
                    vaporize = jsonObject.string("vaporize") ?: ""
            )
        }
    }
}
