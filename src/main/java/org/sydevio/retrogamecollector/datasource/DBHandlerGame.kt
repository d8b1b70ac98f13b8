/*
 * Maps games onto database rows, together with their per-region quantities, user-entered values
 * and per-game info. Region and item enums are translated to fixed integer codes and back.
 * Default-region quantities are written as stat_* columns of the game row, while every other
 * region goes into separate rows of the quantities table. Catalogue games are updated in "games"
 * and custom ones in "UserGames". Several writers delete the existing rows for a mediaid before
 * inserting, so a write replaces the earlier state.
 */
package org.sydevio.retrogamecollector.datasource

import android.content.ContentValues

import org.sydevio.retrogamecollector.model.Game
import org.sydevio.retrogamecollector.model.GameQuantity
import org.sydevio.retrogamecollector.model.GameRegion
import org.sydevio.retrogamecollector.util.safeRawQuery

/**
 * These codes are what the item column of the quantities table holds, so changing one breaks
 * reading rows already stored.
 */
fun GameQuantity.Item.dbValue(): Int {
    return when (this) {
        GameQuantity.Item.Game -> 1
        GameQuantity.Item.Manual -> 2
        GameQuantity.Item.Box -> 3
        GameQuantity.Item.Sealed -> 4
        GameQuantity.Item.U1 -> 5
        GameQuantity.Item.U2 -> 6
        GameQuantity.Item.U3 -> 7
    }
}

/**
 * Default maps to -1. Default quantities never reach the quantities table, because they are stored
 * as columns of the game row.
 */
fun GameRegion.dbValue(): Int {
    return when (this) {
        GameRegion.Default -> -1
        GameRegion.NTSC -> 0
        GameRegion.PAL -> 1
        GameRegion.NTSCJ -> 2
    }
}

/**
 * This does a reverse lookup through dbValue. For example, 2 returns NTSCJ, while an unknown code
 * such as 5 returns null.
 */
fun GameRegion.Companion.fromDbValue(rawValue: Int): GameRegion? {
    return GameRegion.values().firstOrNull {
        it.dbValue() == rawValue
    }
}

fun GameQuantity.Item.Companion.fromDbValue(rawValue: Int): GameQuantity.Item? {
    return GameQuantity.Item.values().firstOrNull {
        it.dbValue() == rawValue
    }
}

fun DBHandler.gameUpdate(game: Game) {
    gameUpdates(listOf(game))
}

/**
 * Every game row is written in one transaction. Non-default quantities are written afterwards in
 * separate transactions, once this one has committed.
 */
fun DBHandler.gameUpdates(games: List<Game>) {
    if (db?.isOpen == false) return
    safeThread
    if (db?.isOpen == false) return
    db?.beginTransaction()
    for (game in games) {
        // Custom games and catalogue games keep their columns in different tables, and the flag
        // decides which table is written.
        val table = if (game.isCustom) "UserGames" else "games"
        val values = ContentValues()
        values.put("name", game.name)
        values.put("publisher", game.publisher)
        values.put("rating", game.rating)
        values.put("price", game.price)
        values.put("wanted", game.statW)
        values.put("cat1", game.subApp)
        values.put("mediaType", game.mediaType.rawValue)
        // default-region quantities are stored as columns of the game row
        val normalQuantities = game.quantities.toList().filter { it.region == GameRegion.Default }
        for (quantity in normalQuantities) {
            when (quantity.item) {
                GameQuantity.Item.Game -> values.put("stat_C", quantity.value)
                GameQuantity.Item.Manual -> values.put("stat_M", quantity.value)
                GameQuantity.Item.Box -> values.put("stat_B", quantity.value)
                GameQuantity.Item.Sealed -> values.put("stat_Sealed", quantity.value)
                GameQuantity.Item.U1 -> values.put("stat_U1", quantity.value)
                GameQuantity.Item.U2 -> values.put("stat_U2", quantity.value)
                GameQuantity.Item.U3 -> values.put("stat_U3", quantity.value)
                else -> {}
            }
        }
        values.put("stat_S", game.statS)
        values.put("NOVALUECALC", game.noValueCalc)
        values.put("changedon", game.changedOn)
        // This is an UPDATE only: a mediaid with no matching row changes nothing, and no row is
        // created.
        db?.update(table, values, "mediaid = ?", arrayOf(game.mediaId.toString()))
    }
    db?.setTransactionSuccessful()
    db?.endTransaction()
    // This must run after the game rows are written. It replaces every non-default quantity row
    // for these games.
    gameUpdateNonDefaultQuantities(games)
}

// Replaces the rows in "quantities" for all non-default regions
private fun DBHandler.gameUpdateNonDefaultQuantities(games: List<Game>) {
    if (db?.isOpen == false) return
    safeThread
    if (db?.isOpen == false) return
    db?.beginTransaction()
    // The old rows for every game are deleted first. A game that now has no off-default quantities
    // therefore ends with no rows here.
    for (game in games) {
        db?.delete("quantities", "mediaid = ?", arrayOf(game.mediaId.toString()))
    }
    db?.setTransactionSuccessful()
    db?.endTransaction()
    val offDefaultQuantities = games.flatMap { game ->
        game._quantities.filter { it.region != GameRegion.Default }.map {
            ContentValues().apply {
                put("mediaid", game.mediaId)
                put("region", it.region.dbValue())
                put("item", it.item.dbValue())
                put("value", it.value)
            }
        }

    }
    // Each remaining region/item pair becomes one row holding the coded region, the coded item and
    // its count.
    insertQueriesInto("quantities", offDefaultQuantities)
}

/**
 * This is an INSERT into UserGames using the game's own mediaid. Only default-region quantities
 * are stored, and no quantities-table rows are written here.
 */
fun DBHandler.gameInsertCustom(game: Game) {
    safeThread
    val values = ContentValues()
    values.put("mediaid", game.mediaId)
    values.put("name", game.name)
    values.put("publisher", game.publisher)
    values.put("mediaType", game.mediaType.rawValue)
    values.put("rating", game.rating)
    values.put("price", game.price)
    values.put("wanted", game.statW)
    values.put("cat1", game.subApp)

    val normalQuantities = game.quantities.filter { it.region == GameRegion.Default }
    for (quantity in normalQuantities) {
        when (quantity.item) {
            GameQuantity.Item.Game -> values.put("stat_C", quantity.value)
            GameQuantity.Item.Manual -> values.put("stat_M", quantity.value)
            GameQuantity.Item.Box -> values.put("stat_B", quantity.value)
            GameQuantity.Item.Sealed -> values.put("stat_Sealed", quantity.value)
            GameQuantity.Item.U1 -> values.put("stat_U1", quantity.value)
            GameQuantity.Item.U2 -> values.put("stat_U2", quantity.value)
            GameQuantity.Item.U3 -> values.put("stat_U3", quantity.value)
            else -> {}
        }
    }
    values.put("stat_S", game.statS)

    values.put("NOVALUECALC", game.noValueCalc)
    values.put("changedon", game.changedOn)

    db?.insert("UserGames", null, values)
}

fun DBHandler.gameNewCustomId(): Int {
    safeThread
    // Without a readable database, this returns 0 and no id is generated.
    val resultSet = dbRead?.safeRawQuery("SELECT MAX(mediaid) FROM UserGames") ?: return 0
    val max: Int
    try {
        resultSet.moveToFirst()
        max = resultSet.getInt(0)
    } finally {
        resultSet.close()
    }
    // custom games use ids above 1000000
    return Math.max(max, Game.userGameMediaIdBase) + 1
}

/**
 * Removes the custom game and its rows in quantities, UserGameValue and GameInfo, all keyed by the
 * same mediaid.
 */
fun DBHandler.gameDeleteCustom(game: Game) {
    safeThread
    db?.delete("UserGames", "mediaid = ?", arrayOf(game.mediaId.toString()))
    db?.delete("quantities", "mediaid = ?", arrayOf(game.mediaId.toString()))
    db?.delete("UserGameValue", "mediaid = ?", arrayOf(game.mediaId.toString()))
    db?.delete("GameInfo", "mediaid = ?", arrayOf(game.mediaId.toString()))
}

fun DBHandler.userGameValueDelete(mediaId: Int) {
    safeThread
    db?.delete("UserGameValue", "mediaid = ?", arrayOf(mediaId.toString()))
}

fun DBHandler.userGameValueUpdate(game: Game) {
    // A game without a user value only has its stored row removed.
    val uv = game.userGameValue ?: run {
        userGameValueDelete(game.mediaId)
        return
    }
    // Deleting before inserting means the new values replace the old ones rather than being added
    // alongside them.
    userGameValueDelete(game.mediaId)

    safeThread
    val values = ContentValues()
    values.put("priceA", uv.priceA)
    values.put("priceB", uv.priceB)
    values.put("priceC", uv.priceC)
    values.put("priceSealed", uv.priceSealed)
    values.put("rarity", uv.rarity)
    values.put("currency", uv.currency)
    values.put("shared", uv.shared)
    values.put("mediaid", game.mediaId)
    values.put("changedon", uv.changedOn)
    db?.insert("UserGameValue", null, values)
}

/**
 * Every GameInfo row for the listed games is removed in one transaction.
 */
fun DBHandler.userInfoDelete(games: List<Game>) {
    safeThread
    if (db?.isOpen == false) return
    db?.beginTransaction()
    for (game in games) {
        db?.delete("GameInfo", "mediaid = ?", arrayOf(game.mediaId.toString()))
    }
    db?.setTransactionSuccessful()
    db?.endTransaction()
}

fun DBHandler.updateGameInfos(games: List<Game>) {
    // Always delete GameInfo, then insert it again for games that have one
    userInfoDelete(games)

    safeThread
    if (db?.isOpen == false) return
    db?.beginTransaction()
    for (game in games) {
        // Games without info are skipped, so after the delete above they have no GameInfo row.
        val info = game.info ?: continue
        val values = ContentValues()
        values.put("mediaid", game.mediaId)
        values.put("note", info.note)
        // The info's copies value is stored in the amount column.
        values.put("amount", info.copies)
        values.put("cartinfo", info.cartInfo)
        values.put("condition", info.condition)
        values.put("userScore", info.userScore)
        values.put("changedon", info.changedOn)
        db?.insert("GameInfo", null, values)
    }
    db?.setTransactionSuccessful()
    db?.endTransaction()
}
