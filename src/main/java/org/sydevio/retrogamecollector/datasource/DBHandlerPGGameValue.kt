/*
 * Copies stored per-region prices from the PGGameValue table onto games already in memory. An
 * index by media ID is built first. Then each table row whose region is known and whose game is in
 * the collection sets that region's GameWorth.
 */
package org.sydevio.retrogamecollector.datasource

import org.sydevio.retrogamecollector.model.Game
import org.sydevio.retrogamecollector.model.GameRegion
import org.sydevio.retrogamecollector.model.GameWorth
import org.sydevio.retrogamecollector.util.safeRawQuery

/**
 * Loads the stored per-region values into the games of the collection.
 *
 * @param collection Game collection.
 * @see GameWorth
 */
internal fun DBHandler.loadPGGameValues(collection: ArrayList<Game>) {
    // If two games share a media ID, the later index wins, so only that game gets values.
    val gamePos = mutableMapOf<Int, Int>().also {
        collection.forEachIndexed { pos, value ->
            it[value.mediaId] = pos
        }
    }

    // Does nothing when dbRead is null or closed.
    dbRead?.takeIf { it.isOpen }?.let { db ->
        db.safeRawQuery("SELECT mediaid, priceA, priceB, priceSealed, region FROM PGGameValue")?.use { r ->
            while (r.moveToNext()) {
                val mediaId = r.getInt(0)
                val priceManual = r.getDouble(1)
                val priceBoxed = r.getDouble(2)
                val priceSealed = r.getDouble(3)
                val region = GameRegion.fromDbValue(r.getInt(4))
                if (region != null) {
                    gamePos[mediaId]?.let { pos ->
                        collection[pos].gameWorth[region] = GameWorth(priceManual, priceBoxed, priceSealed)
                    }
                }
            }
        }
    }
}
