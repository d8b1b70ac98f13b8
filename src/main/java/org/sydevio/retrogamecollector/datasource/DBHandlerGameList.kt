/*
 * Stores game lists in the Lists table and their game memberships in the ListGames table, as
 * extension functions on DBHandler. Reading loads every list row and then runs a separate
 * ListGames query for each one to fill its entries. Inserting writes the list row first and then
 * its games. When no id is given, the games go to the highest listID found after the insert.
 * Deleting a list removes its Lists row and then its ListGames rows, while the single-game delete
 * and update touch only one table each.
 */
package org.sydevio.retrogamecollector.datasource

import android.content.ContentValues
import org.sydevio.retrogamecollector.model.GameList
import org.sydevio.retrogamecollector.model.GameRawList
import org.sydevio.retrogamecollector.model.query.MasterListTag
import org.sydevio.retrogamecollector.util.safeRawQuery

/**
 * Returns an empty list when dbRead is null or no cursor comes back. Each list row triggers one
 * more query for its games, so N lists cost N+1 queries.
 */
fun DBHandler.retrieveGameLists(): ArrayList<GameList> {
    val selectQuery = "SELECT listID, listName, exclude, tag, changedOn FROM Lists"

    val db = dbRead
    val cursor = if (db == null) null else db.safeRawQuery(selectQuery)

    val result: ArrayList<GameList> = arrayListOf()

    cursor?.apply {
        try {
            while (moveToNext()) {
                val listId = getInt(0)
                val name = getString(1)
                // The flag is stored as an integer: any positive value reads as true, and zero or
                // a negative value reads as false.
                val exclude = (getInt(2) > 0)
                // A NULL tag column gives a null tag; any other text is mapped through
                // MasterListTag.fromValue.
                val tag = if (isNull(3)) null else MasterListTag.fromValue(getString(3))
                // The entries are GameRawList objects that each carry their own changedOn, not
                // bare media ids.
                val mediaList = retrieveGameListMediaId(listId).toMutableList()
                val gmpList = GameList(
                    name = name,
                    mediaIds = mediaList,
                    listId = listId,
                    tag = tag,
                    exclude = exclude
                )
                // changedOn is not a constructor argument here, so it is set on the object after
                // construction.
                gmpList.changedOn = getDouble(4)
                result.add(gmpList)
            }
        } finally {
            // The finally block closes the cursor even if reading a column throws.
            close()
        }
    }

    return result
}

/**
 * Opens its own cursor on dbRead for each call and yields an empty list when there is no database
 * or no matching row.
 */
private fun DBHandler.retrieveGameListMediaId(listId: Int): List<GameRawList> {
    val selectQuery = "SELECT listID, mediaID, changedon FROM ListGames WHERE listID = $listId"

    val db = dbRead
    val cursor = if (db == null) null else db.safeRawQuery(selectQuery)

    val result: ArrayList<GameRawList> = arrayListOf()

    cursor?.apply {
        try {
            while (moveToNext()) {
                val listIdResult = getInt(0)
                val mediaId = getInt(1)
                val changedOn = getDouble(2)
                val entry = GameRawList(
                    listId = listIdResult,
                    mediaId = mediaId
                )
                entry.changedOn = changedOn
                result.add(entry)
            }
        } finally {
            close()
        }
    }

    return result
}

fun GameList.deleteFromDatabase(dbHandler: DBHandler) {
    dbHandler.deleteGameList(listId)
}

/**
 * Removes the list row first and then every membership row with that id. An id that does not exist
 * affects no rows.
 */
fun DBHandler.deleteGameList(listId: Int) {
    val deleteList = "DELETE FROM Lists WHERE listId = $listId"
    executeQuery(deleteList)
    val deleteGameList = "DELETE FROM ListGames WHERE listId = $listId"
    executeQuery(deleteGameList)
}

/**
 * Removes only the one membership row matching both ids and leaves the Lists row unchanged.
 */
fun DBHandler.deleteGameFromList(listId: Int, mediaId: Int) {
    val deleteGame = "DELETE FROM ListGames WHERE listId = $listId AND mediaId = $mediaId"
    executeQuery(deleteGame)
}

/**
 * Writes only the list row, because mediaIds is passed empty. The list's own entries and its
 * exclude flag are not stored by this call.
 */
fun DBHandler.insertGameList(list: GameList) {
    insertGameList(
        listId = list.listId,
        name = list.name,
        tag = list.tag,
        mediaIds = emptyList(),
        changedOn = list.changedOn
    )
}

fun DBHandler.insertGameList(
    listId: Int? = null,
    name: String,
    tag: MasterListTag?,
    mediaIds: List<Int>,
    changedOn: Double
): Int {
    val contentValues = ContentValues()
    contentValues.put("listName", name)
    contentValues.put("tag", tag?.rawValue)
    // Without a given id the database assigns one and changedOn is left to its default
    listId?.let {
        contentValues.put("listID", it)
        contentValues.put("changedOn", changedOn)
    }
    insertQueryInto("Lists", contentValues)

    // The games are attached to the given listId, or without one to the highest listID after the
    // insert, and that id is returned.
    val targetListId = listId ?: maxGameListId()
    addGamesToList(targetListId, mediaIds, changedOn)
    return targetListId
}

/**
 * Each row takes its listId and changedOn from its own entry, so one call can fill several lists.
 */
fun DBHandler.addGamesToList(rawGameList: List<GameRawList>) {
    val values = rawGameList.map { gmpGameRaw ->
        val contentValue = ContentValues()
        contentValue.put("listId", gmpGameRaw.listId)
        contentValue.put("mediaId", gmpGameRaw.mediaId)
        contentValue.put("changedOn", gmpGameRaw.changedOn)
        contentValue
    }
    insertQueriesInto("ListGames", values)
}

/**
 * Every row gets the same listId and changedOn; for example, ids [4, 9] on list 2 produce rows
 * (2,4) and (2,9).
 */
fun DBHandler.addGamesToList(listId: Int, mediaIds: List<Int>, changedOn: Double) {
    val values = mediaIds.map { mediaId ->
        val contentValue = ContentValues()
        contentValue.put("listId", listId)
        contentValue.put("mediaId", mediaId)
        contentValue.put("changedOn", changedOn)
        contentValue
    }
    insertQueriesInto("ListGames", values)
}

/**
 * Returns 0 when dbRead is null or no cursor is returned.
 */
fun DBHandler.maxGameListId(): Int {
    val selectQuery = "SELECT MAX(listID) FROM Lists"

    val db = dbRead
    val cursor = if (db == null) null else db.safeRawQuery(selectQuery)

    var result = 0

    cursor?.apply {
        try {
            // The result of moveToFirst is not checked; an aggregate query without GROUP BY
            // returns exactly one row.
            moveToFirst()
            result = getInt(0)
        } finally {
            close()
        }
    }

    return result
}

/**
 * Changes only the name and changedOn of the matching row; the tag, the exclude flag and the games
 * stay as they are.
 */
fun DBHandler.gameListUpdate(gameList: GameList) {
    val contentValue = ContentValues()
    contentValue.put("ListName", gameList.name)
    contentValue.put("changedon", gameList.changedOn)
    updateQuery("Lists", contentValue, "listId = ?", arrayOf("${gameList.listId}"))
}
