/*
 * Keeps snapshots of game count, collection value and remaining count in the GraphHistory table.
 * Inserting first deletes nearby entries, so each new snapshot replaces any entry less than a day
 * older than it and any entry later than it. Reading returns at most the newest 400 snapshots,
 * ordered oldest first.
 */
package org.sydevio.retrogamecollector.datasource

import android.content.ContentValues
import org.sydevio.retrogamecollector.model.GraphHistoryEntry
import org.sydevio.retrogamecollector.util.Utils
import org.sydevio.retrogamecollector.util.safeRawQuery

fun DBHandler.retrieveGraphHistory(): List<GraphHistoryEntry> {
    // Rows are taken newest first so that LIMIT keeps the latest 400; with 500 rows, the oldest
    // 100 are dropped.
    val selectQuery = "SELECT begin, gamecount, collvalue, remainingcount FROM GraphHistory ORDER BY begin DESC LIMIT 400"

    val db = dbRead
    val cursor = if (db == null) null else db.safeRawQuery(selectQuery)

    val result: ArrayList<GraphHistoryEntry> = arrayListOf()

    cursor?.apply {
    try {
            while (moveToNext()) {
                // begin is read as a long, matching the Long dateValue used when inserting.
                val dateValue = getLong(0)
                val gameCount = getInt(1)
                val collectionValue = getInt(2)
                val remainingCount = getInt(3)
                result.add(
                    GraphHistoryEntry(
                        dateValue = dateValue,
                        gameCount = gameCount,
                        collectionValue = collectionValue,
                        remainingCount = remainingCount
                    )
                )
            }
        } finally {
            close()
        }
    }

    // Reversing puts the selected rows into ascending time order.
    return result.reversed()
}

fun DBHandler.insertGraphHistory(entry: GraphHistoryEntry) {
    deleteGraphHistory(entry.dateValue)
    val values = ContentValues()
    values.put("begin", entry.dateValue)
    values.put("gamecount", entry.gameCount)
    values.put("collValue", entry.collectionValue)
    values.put("remainingcount", entry.remainingCount)
    insertQueryInto("GraphHistory", values)
}

// Removes entries that lie less than one day before the given time
fun DBHandler.deleteGraphHistory(dateTime: Long) {
    // An entry whose begin is later than dateTime gives a negative difference, so it is also
    // deleted.
    val deleteQuery = "DELETE FROM GraphHistory WHERE ($dateTime - begin) < ${Utils.secondsInOneDay()}"
    executeQuery(deleteQuery)
}
