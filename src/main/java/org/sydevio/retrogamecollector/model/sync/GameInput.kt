/*
 * Builds flat, all-string sync records for games, either from Game model objects or from Klaxon
 * JSON objects. fromGames maps a list one-to-one through fromGame. fromGame puts the default
 * region's per-item counts into the stat_ fields and keeps only the other regions' quantities in
 * the quantities list. fromJson reads the same scalar fields from JSON keys but never fills
 * quantities.
 */
package org.sydevio.retrogamecollector.model.sync

import com.beust.klaxon.JsonObject
import org.sydevio.retrogamecollector.model.Game
import org.sydevio.retrogamecollector.model.GameQuantity
import org.sydevio.retrogamecollector.model.GameRegion
import org.sydevio.retrogamecollector.util.pgIntValue

/**
 * Every count and flag field is a String; only name, publisher and subApp may be null.
 */
data class GameInput(
		val mediaid: String,
		val name: String?,
		val publisher: String?,
		val stat_W: String,
		val stat_C: String,
		val stat_M: String,
		val stat_B: String,
		val stat_S: String,
		val stat_Sealed: String,
		val stat_U1: String,
		val stat_U2: String,
		val stat_U3: String,
		val noValueCalc: String,
		val mediaType: String,
		val subApp: String?,
		val quantities: List<GameQuantityInput>,
		val changedOn: String,
		val vaporize: String,
) {
	companion object {

		/**
		 * Returns one GameInput per game, in input order, so an empty list gives an empty result;
		 * the ArrayList is presized to games.size so it never has to grow.
		 */
		fun fromGames(games: List<Game>): List<GameInput> {
			val result: ArrayList<GameInput> = ArrayList(games.size)
			games.forEach { game ->
				result.add(fromGame(game))
			}
			return result
		}

		fun fromGame(game: Game): GameInput {
			val mediaid = game.mediaId.toString()
			val name = game.name
			val publisher = game.publisher
			val stat_W = game.statW.pgIntValue()
			// Only Default-region counts feed the stat_ fields; for example, a Default Box
			// quantity of 2 gives stat_B = "2".
			val region = GameRegion.Default
			val stat_C = game.quantity(region, GameQuantity.Item.Game).toString()
			val stat_M = game.quantity(region, GameQuantity.Item.Manual).toString()
			val stat_B = game.quantity(region, GameQuantity.Item.Box).toString()
			val stat_S = game.statS.pgIntValue()
			val stat_Sealed = game.quantity(region, GameQuantity.Item.Sealed).toString()
			val stat_U1 = game.quantity(region, GameQuantity.Item.U1).toString()
			val stat_U2 = game.quantity(region, GameQuantity.Item.U2).toString()
			val stat_U3 = game.quantity(region, GameQuantity.Item.U3).toString()
			val noValueCalc = game.noValueCalc.pgIntValue()
			val mediaType = game.mediaType.rawValue.toString()
			val subApp = game.subApp
			// Default-region quantities are left out here because they already appear in the stat_
			// fields, so each quantity is sent in exactly one place.
			val quantities = game.quantities.filter { it.region != GameRegion.Default }.map { GameQuantityInput.fromQuantity(it) }
			// changedOn goes through toLong() before toString(), so the string is a whole number
			// with no decimal part.
			val changedOn = game.changedOn.toLong().toString()
			val vaporize = game.vaporize.pgIntValue()
			return GameInput(
					mediaid = mediaid,
					name = name,
					publisher = publisher,
					stat_W = stat_W,
					stat_C = stat_C,
					stat_M = stat_M,
					stat_B = stat_B,
					stat_S = stat_S,
					stat_Sealed = stat_Sealed,
					stat_U1 = stat_U1,
					stat_U2 = stat_U2,
					stat_U3 = stat_U3,
					noValueCalc = noValueCalc,
					mediaType = mediaType,
					subApp = subApp,
					quantities = quantities,
					changedOn = changedOn,
					vaporize = vaporize)
		}

		/**
		 * A missing required key becomes an empty string, while a missing name, publisher or
		 * SUBAPP stays null; the JSON keys differ in case from the property names, as in STAT_W,
		 * NOVALUECALC and changedon.
		 */
		fun fromJson(jsonObject: JsonObject): GameInput {
			val mediaid = jsonObject.string("mediaid") ?: ""
			val name = jsonObject.string("name")
			val publisher = jsonObject.string("publisher")
			val stat_W = jsonObject.string("STAT_W") ?: ""
			val stat_C = jsonObject.string("STAT_C") ?: ""
			val stat_M = jsonObject.string("STAT_M") ?: ""
			val stat_B = jsonObject.string("STAT_B") ?: ""
			val stat_S = jsonObject.string("STAT_S") ?: ""
			val stat_Sealed = jsonObject.string("STAT_Sealed") ?: ""
			val stat_U1 = jsonObject.string("STAT_U1") ?: ""
			val stat_U2 = jsonObject.string("STAT_U2") ?: ""
			val stat_U3 = jsonObject.string("STAT_U3") ?: ""
			val noValueCalc = jsonObject.string("NOVALUECALC") ?: ""
			val mediaType = jsonObject.string("mediaType") ?: ""
			val subApp = jsonObject.string("SUBAPP")
			val changedOn = jsonObject.string("changedon") ?: ""
			val vaporize = jsonObject.string("vaporize") ?: ""
			// No key is read for quantities, so a GameInput built from JSON always carries an
			// empty quantities list.
			return GameInput(
					mediaid = mediaid,
					name = name,
					publisher = publisher,
					stat_W = stat_W,
					stat_C = stat_C,
					stat_M = stat_M,
					stat_B = stat_B,
					stat_S = stat_S,
					stat_Sealed = stat_Sealed,
					stat_U1 = stat_U1,
					stat_U2 = stat_U2,
					stat_U3 = stat_U3,
					noValueCalc = noValueCalc,
					mediaType = mediaType,
					subApp = subApp,
					quantities = listOf(),
					changedOn = changedOn,
					vaporize = vaporize)
		}

	}
}
