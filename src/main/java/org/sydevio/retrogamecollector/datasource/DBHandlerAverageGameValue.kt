package org.sydevio.retrogamecollector.datasource

import org.sydevio.retrogamecollector.model.Game
import org.sydevio.retrogamecollector.model.GameValue
import org.sydevio.retrogamecollector.util.safeRawQuery

/**
 * Retrieves the average game value for this game from the database.
 */
fun DBHandler.averageGameValueFor(mediaId: Int): GameValue? {

    // mediaId is an Int, so interpolating it can only add digits and a minus sign.
    val query = "SELECT priceA, priceB, priceC, priceSealed, rarity FROM OnlineGameValue WHERE mediaid = $mediaId"

    // Returns null when there is no read handle or safeRawQuery yields no cursor.
    var cursor = dbRead?.safeRawQuery(query) ?: return null

    // get the values from the database. when empty, return null
    try {
        // Only the first row is read. Column indices 0 to 4 follow the order of the SELECT list,
        // so both must change together.
        return if(cursor.moveToFirst()) GameValue(
                priceA = cursor.getDouble(0),
                priceB = cursor.getDouble(1),
                priceC = cursor.getDouble(2),
                priceSealed = cursor.getDouble(3),
                rarity = cursor.getInt(4)
        ) else null
    } finally {
        cursor.close()
    }
}

/**
 * Returns the average value of this game
 */
fun Game.averageValue(database : DBHandler) : GameValue? = database.averageGameValueFor(mediaId)
