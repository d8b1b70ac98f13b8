/*
 * Carries a game's value record in sync form: three prices, a sealed price, rarity, currency, a
 * sharing flag, a timestamp and a vaporize flag. GameValueContainer pairs a GameValue with its
 * integer media id, so a whole list can be converted through fromGameValues. Each container is
 * passed to the two-argument fromGameValue. fromJson builds an input in the other direction, from
 * a parsed Klaxon object.
 */
package org.sydevio.retrogamecollector.model.sync

import com.beust.klaxon.Json
import com.beust.klaxon.JsonObject
import org.sydevio.retrogamecollector.model.GameValue
import org.sydevio.retrogamecollector.util.pgIntValue

data class GameValueInput(
    @Json(name = "mediaid") val mediaId: String,
    @Json(name = "priceA") val priceA: Double,
    @Json(name = "priceB") val priceB: Double,
    @Json(name = "priceC") val priceC: Double,
    @Json(name = "priceSealed") val priceSealed: Double,
    @Json(name = "rarity") val rarity: String,
    @Json(name = "currency") val currency: String,
    @Json(name = "shared") val shared: String,
    @Json(name = "changedon") val changedOn: String,
    @Json(name = "vaporize") val vaporize: String
) {
    /**
     * Bundles a value with its media id so that a list of pairs can be mapped in one pass.
     */
    data class GameValueContainer(val gameValue: GameValue, val mediaId: Int)

    companion object {
        fun fromGameValue(gameValueContainer: GameValueContainer): GameValueInput {
            val gameValue  = gameValueContainer.gameValue
            return fromGameValue(gameValueContainer.mediaId, gameValue)
        }

        /**
         * Prices are copied as Doubles, and every other field becomes a String. The media id and
         * rarity use toString, shared and vaporize are both formatted by pgIntValue, and changedOn
         * goes through toLong, so it is sent as a whole number.
         */
        fun fromGameValue(mediaId: Int, gameValue: GameValue): GameValueInput {
            return GameValueInput(
                mediaId = mediaId.toString(),
                priceA = gameValue.priceA,
                priceB = gameValue.priceB,
                priceC = gameValue.priceC,
                priceSealed = gameValue.priceSealed,
                rarity = gameValue.rarity.toString(),
                currency = gameValue.currency,
                shared = gameValue.shared.pgIntValue(),
                changedOn = gameValue.changedOn.toLong().toString(),
                vaporize = gameValue.vaporize.pgIntValue()
            )
        }

        fun fromGameValues(gameValueContainers: List<GameValueContainer>): List<GameValueInput> {
            // Keeps the input order, with one GameValueInput per container.
            return gameValueContainers.map { fromGameValue(it) }
        }

        fun fromJson(jsonObject: JsonObject): GameValueInput {
            // Missing string keys become empty strings and missing prices become 0.0, so a partial
            // object still yields a complete input.
            return  GameValueInput(
                mediaId = jsonObject.string("mediaid") ?: "",
                priceA = jsonObject.double("priceA") ?: 0.0,
                priceB = jsonObject.double("priceB") ?: 0.0,
                priceC = jsonObject.double("priceC") ?: 0.0,
                priceSealed = jsonObject.double("priceSealed") ?: 0.0,
                rarity = jsonObject.string("rarity") ?: "",
                currency = jsonObject.string("currency") ?: "",
                shared = jsonObject.string("shared") ?: "",
                changedOn = jsonObject.string("changedon") ?: "",
                vaporize = jsonObject.string("vaporize") ?: ""
            )
        }
    }
}
