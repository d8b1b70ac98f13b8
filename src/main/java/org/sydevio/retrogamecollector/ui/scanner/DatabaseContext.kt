/*
 * Wraps a Context so any SQLite opening done through it resolves a database name to a file
 * directly in filesDir. getDatabasePath gives the location, and openOrCreateDatabase opens that
 * same path, so both routes reach one file.
 */
package org.sydevio.retrogamecollector.ui.scanner

import android.content.Context
import android.content.ContextWrapper
import android.database.DatabaseErrorHandler
import android.database.sqlite.SQLiteDatabase
import java.io.File

/**
 * Context for SimpleDBHandler: its databases (bardata.sqlite, auctionWatch.sqlite) live in
 * filesDir, where they are downloaded to and checked for, not in the databases folder.
 */
class DatabaseContext(base: Context) : ContextWrapper(base) {

    /**
     * For example, "bardata.sqlite" becomes filesDir/bardata.sqlite instead of a file under the
     * databases folder.
     */
    override fun getDatabasePath(name: String): File = File(filesDir, name)

    override fun openOrCreateDatabase(
        name: String, mode: Int, factory: SQLiteDatabase.CursorFactory?, errorHandler: DatabaseErrorHandler?
    ): SQLiteDatabase = SQLiteDatabase.openOrCreateDatabase(getDatabasePath(name).path, factory, errorHandler)
}
