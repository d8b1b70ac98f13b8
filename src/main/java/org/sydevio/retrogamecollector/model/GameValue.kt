/*
 * Holds a game's four prices, rarity, currency and sync fields. fromJson builds one from a Klaxon
 * JsonObject: missing numbers become 0 and a missing currency becomes an empty string, so the
 * constructor's system-currency default is never used on that path. The sync fields changedOn and
 * vaporize are then assigned on the built object.
 */
package org.sydevio.retrogamecollector.model

import com.beust.klaxon.JsonObject
import org.sydevio.retrogamecollector.coordinator.CurrencyManager
import org.sydevio.retrogamecollector.util.pgBoolean
import org.sydevio.retrogamecollector.util.pgDouble
import org.sydevio.retrogamecollector.util.pgInt
import org.sydevio.retrogamecollector.util.pgString

data class GameValue(val priceA: Double,
                     val priceB: Double,
                     val priceC: Double,
                     val priceSealed: Double,
                     val rarity: Int,
                     val currency: String = CurrencyManager.systemCurrency.name,
                     val shared: Boolean = false,
                     val syncMediaId: Int = 0) : PGSyncObject()
{
    companion object
    {
        fun fromJson(jsonObject: JsonObject): GameValue
        {
            // Each field reads its same-named key, except syncMediaId, which comes from the
            // lowercase "mediaid" key.
            val result = GameValue(priceA = jsonObject.pgDouble("priceA") ?: 0.0,
                                   priceB = jsonObject.pgDouble("priceB") ?: 0.0,
                                   priceC = jsonObject.pgDouble("priceC") ?: 0.0,
                                   priceSealed = jsonObject.pgDouble("priceSealed") ?: 0.0,
                                   rarity = jsonObject.pgInt("rarity") ?: 0,
                                   currency = jsonObject.pgString("currency") ?: "",
                                   shared = pgBoolean(jsonObject, "shared"),
                                   syncMediaId = jsonObject.pgInt("mediaid") ?: 0)
            // These fields are not constructor parameters, so they are set after construction;
            // "changedon" and "vaporizeInt" are the JSON keys.
            result.changedOn = jsonObject.pgDouble("changedon") ?: 0.0
            result.vaporize = pgBoolean(jsonObject, "vaporizeInt")

            return result
        }
    }
}
