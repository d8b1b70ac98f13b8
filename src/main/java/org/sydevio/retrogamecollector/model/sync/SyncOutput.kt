/*
 * Turns a sync response text into one SyncOutput that holds optional auth, sync state, user
 * definitions and lists of changed records. fromJson parses the text as a top-level array and
 * looks up each section key across that array's objects. It then hands each record object to its
 * model's own fromJson. A section that is absent stays null, and any runtime failure while parsing
 * or mapping makes the whole result null.
 */
package org.sydevio.retrogamecollector.model.sync

import com.beust.klaxon.JsonArray
import com.beust.klaxon.JsonObject
import com.beust.klaxon.Parser
import org.sydevio.retrogamecollector.model.BudgetTransaction
import org.sydevio.retrogamecollector.model.Game
import org.sydevio.retrogamecollector.model.GameInfo
import org.sydevio.retrogamecollector.model.GameList
import org.sydevio.retrogamecollector.model.GameQuantity
import org.sydevio.retrogamecollector.model.GameRawList
import org.sydevio.retrogamecollector.model.GameValue

data class SyncOutput(val authInfo: AuthOutput?,
					  val syncInfo: SyncInfo?,
					  val userDefinitions: UserDefinitions?,
					  val games : List<Game>?,
					  val lists: List<GameList>?,
					  val rawGameLists : List<GameRawList>?,
					  val gameValues : List<GameValue>?,
					  val gameInfos : List<GameInfo>?,
					  val transactions : List<BudgetTransaction>?,
					  val quantities : List<GameQuantity>?) {

	/**
	 * Adds the sizes of the game, list, raw list, value, info and transaction sections, plus one
	 * when definitions are present. Auth, sync info and quantities are not counted, so a response
	 * carrying only those returns false.
	 */
	fun containsUpdates(): Boolean {
		return ((games?.count() ?: 0) + (lists?.count() ?: 0) + (rawGameLists?.count() ?: 0) +
				(gameValues?.count() ?: 0) + (gameInfos?.count() ?: 0) + (transactions?.count() ?: 0) +
				(if (userDefinitions != null) 1 else 0)) > 0
	}

	companion object {
		fun fromJson(json: String): SyncOutput? {
			return try {
				val parser = Parser()
				// A response whose top level is an object or a scalar rather than an array yields
				// null before any section is read.
				val klaxonArray = parser.parse(StringBuilder(json)) as? JsonArray<*> ?: return null

				// each key yields the values found in the array's objects; the first non-null one is used
				val authInfo = klaxonArray["authinfo"].firstOrNull { it != null } as? JsonObject
				val authOutput = if (authInfo != null) AuthOutput.fromJson(authInfo) else null

				val syncInfo = klaxonArray["syncinfo"].firstOrNull { it != null } as? JsonObject
				val parsedSyncInfo =  if (syncInfo != null) SyncInfo.fromJson(syncInfo) else null

				// Only the first definitions object is kept; an empty array gives no definitions.
				val userDefinitions = (klaxonArray["userdefinitions"].firstOrNull { it != null } as? JsonArray<JsonObject?>)?.map { UserDefinitions.fromJson(it!!) }?.firstOrNull()

				// A section value that is not an array leaves the list null. A null element inside
				// the array throws at the non-null assertion, and the catch below turns that into
				// null.
				val gameObjects = (klaxonArray["game"].firstOrNull { it != null } as? JsonArray<JsonObject?>)?.map { Game.fromJson(it!!) }
				val rawGameLists = (klaxonArray["listgame"].firstOrNull { it != null } as? JsonArray<JsonObject?>)?.map { GameRawList.fromJson(it!!) }
				val listObjects = (klaxonArray["list"].firstOrNull { it != null } as? JsonArray<JsonObject?>)?.map { GameList.fromJson(it!!) }
				val userValues = (klaxonArray["usergamevalue"].firstOrNull { it != null } as? JsonArray<JsonObject?>)?.map { GameValue.fromJson(it!!) }
				val gameInfos = (klaxonArray["gameinfo"].firstOrNull { it != null } as? JsonArray<JsonObject?>)?.map { GameInfo.fromJson(it!!) }
				val transactions = (klaxonArray["transaction"].firstOrNull { it != null } as? JsonArray<JsonObject?>)?.map { BudgetTransaction.fromJson(it!!) }
				// Unlike the other sections, entries for which GameQuantity.fromJson gives null
				// are dropped here.
				val quantities = (klaxonArray["quantity"].firstOrNull { it != null } as? JsonArray<JsonObject?>)?.mapNotNull { GameQuantity.fromJson(it!!) }

				SyncOutput(authOutput, parsedSyncInfo, userDefinitions, gameObjects, listObjects, rawGameLists, userValues, gameInfos, transactions, quantities)
			} catch (ex: RuntimeException) {
				null
			}
		}
	}
}
