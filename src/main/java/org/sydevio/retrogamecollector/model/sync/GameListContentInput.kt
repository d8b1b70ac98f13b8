/*
 * Builds all-string sync records that pair a list id with a media id, either from GameRawList
 * models or from Klaxon JSON objects. fromRawLists maps one-to-one through fromRawList, and
 * fromJson reads the lowercase keys that the @Json annotations name.
 */
package org.sydevio.retrogamecollector.model.sync

import com.beust.klaxon.Json
import com.beust.klaxon.JsonObject
import org.sydevio.retrogamecollector.model.GameRawList
import org.sydevio.retrogamecollector.util.pgIntValue

data class GameListContentInput(
		@Json(name = "listid") val listId: String,
		@Json(name = "mediaid") val mediaId: String,
		@Json(name = "changedon") val changedOn: String,
		val vaporize: String,
) {

	companion object {

		/**
		 * Keeps input order and presizes the result, so an empty list gives an empty result.
		 */
		fun fromRawLists(rawLists: List<GameRawList>): List<GameListContentInput> {
			val result: ArrayList<GameListContentInput> = ArrayList(rawLists.size)
			rawLists.forEach { rawList ->
				result.add(fromRawList(rawList))
			}
			return result
		}

		fun fromRawList(rawList: GameRawList): GameListContentInput {
			val listId = rawList.listId.toString()
			val mediaId = rawList.mediaId.toString()
			// toLong() comes before toString(), so changedOn is always a whole number.
			val changedOn = rawList.changedOn.toLong().toString()
			val vaporize = rawList.vaporize.pgIntValue()
			return GameListContentInput(
					listId = listId,
					mediaId = mediaId,
					changedOn = changedOn,
					vaporize = vaporize
			)
		}

		/**
		 * Any absent key becomes an empty string rather than null.
		 */
		fun fromJson(jsonObject: JsonObject): GameListContentInput {
			val listId = jsonObject.string("listid") ?: ""
			val mediaId = jsonObject.string("mediaid") ?: ""
			val changedOn = jsonObject.string("changedon") ?: ""
			val vaporize = jsonObject.string("vaporize") ?: ""
			return GameListContentInput(
					listId = listId,
					mediaId = mediaId,
					changedOn = changedOn,
					vaporize = vaporize
			)
		}
	}
}
