package org.sydevio.retrogamecollector.viewmodel

import android.content.ContentValues
import org.sydevio.retrogamecollector.ui.scanner.SimpleDBHandler
import org.sydevio.retrogamecollector.util.safeRawQuery
import org.sydevio.retrogamecollector.viewmodel.AuctionWatchCommunicator.SearchTerm

/**
 * Create both tables only when missing, so repeated setup calls keep stored terms and results.
 */
fun SimpleDBHandler.auctionWatchDBSetup() {
    writableDatabase
    db?.execSQL("CREATE TABLE IF NOT EXISTS SearchTerms (searchTerm TEXT, app TEXT, mediaid INTEGER, awIdentifier String);")
    db?.execSQL("CREATE TABLE IF NOT EXISTS SearchResults (json TEXT);")
    db?.close()
}

fun SimpleDBHandler.auctionWatchRegister(searchTerm: String, appIdentifier: String, mediaid: Int, awIdentifier: String) {
    // drop an earlier registration but keep the database open for the insert
    auctionWatchUnregister(awIdentifier, false)

    val values = ContentValues().apply {
        put("searchTerm", searchTerm)
        put("app", appIdentifier)
        put("mediaid", mediaid)
        put("awIdentifier", awIdentifier)
    }

    db?.insert("SearchTerms", null, values)
    db?.close()
}

fun SimpleDBHandler.auctionWatchUnregister(awIdentifier: String, allowDbClose: Boolean = true) {
    // Register passes false here so the same connection stays open for its insert.
    db?.delete("SearchTerms", "awIdentifier = ?", arrayOf(awIdentifier))
    if (allowDbClose) {
        db?.close()
    }
}

fun SimpleDBHandler.auctionWatchSearchTerms(): List<SearchTerm> {

    // DISTINCT returns a term registered under several awIdentifiers only once. With no database
    // this returns an empty list.
    val cursor = db?.safeRawQuery("SELECT DISTINCT searchTerm, app, mediaid FROM SearchTerms") ?: return listOf()
    val terms = mutableListOf<SearchTerm>()
    cursor.use { cur ->
        while (cur.moveToNext()) {
            val text = cur.getString(0)
            val appIdentifier = cur.getString(1)
            val mediaId = cur.getInt(2)
            terms.add(SearchTerm(text, appIdentifier, mediaId))
        }
    }
    db?.close()
    return terms
}

fun SimpleDBHandler.auctionWatchSaveOutput(json: String) {
    val values = ContentValues().apply {
        put("json", json)
    }

    // Clearing first keeps at most one row, so the last-output read always sees the latest save.
    db?.execSQL("DELETE FROM SearchResults;")
    db?.insert("SearchResults", null, values)
    db?.close()
}

fun SimpleDBHandler.auctionWatchLastOutput(): String? {
    // Null when there is no database or nothing has been saved yet.
    val cursor = db?.safeRawQuery("SELECT json FROM SearchResults") ?: return null
    var json: String? = null
    cursor.use { cur ->
        if (cur.moveToFirst())
            json = cur.getString(0)
    }
    db?.close()
    return json
}
