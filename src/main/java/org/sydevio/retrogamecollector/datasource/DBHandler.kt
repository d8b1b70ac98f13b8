package org.sydevio.retrogamecollector.datasource

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import android.database.sqlite.SQLiteOpenHelper
import android.provider.BaseColumns

import java.io.BufferedReader
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStreamReader

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import org.sydevio.retrogamecollector.coordinator.ActivityCoordinator
import org.sydevio.retrogamecollector.coordinator.CollectorApplication
import org.sydevio.retrogamecollector.coordinator.GlobalSessionManager
import org.sydevio.retrogamecollector.coordinator.Preferences
import org.sydevio.retrogamecollector.model.CollectorApp
import org.sydevio.retrogamecollector.model.CollectorAppType
import org.sydevio.retrogamecollector.util.LogMaster

class DBHandler(private val DB_NAME:String,
                internal val app: CollectorApp) : SQLiteOpenHelper(CollectorApplication.appContext(), DB_NAME, null, DATABASE_VERSION) {

    inner class MySQLiteOpenHelper(context: Context, databaseName: String) : SQLiteOpenHelper(context, databaseName, null, 1) {

        override fun onCreate(db: SQLiteDatabase) {}
        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    }

    companion object {
        private val DATABASE_VERSION = 1
        internal val REFDB_PREFIX = "REF_"
    }

    internal val safeThread: Thread
    // Database fields
    internal var dbRead: SQLiteDatabase? = null
    internal var db: SQLiteDatabase? = null

    /**
     * Handles are opened, the assets are copied only when the main file is missing, handles are
     * reopened, and only then are upgrades applied through the writable handle.
     */
    init {
        safeThread = GlobalSessionManager.dbThread
        if (!databaseExists()) {
            restart()
            createDatabase()
        }
        restart()

        // database has been loaded. It respects the version
        // of Retro Game Collector, so certain data needs to get updated
        upgradeDatabaseStructureIfNeeded()
    }

    internal fun executeQuery(queries: ArrayList<String>) {
        executeQuery(queries.toTypedArray())
    }

    /**
     * The prefix goes before the file name. For example, REF_ plus DB_NAME gives the reference
     * copy beside the main database.
     */
    fun databasePath(namePrefix: String = ""): String {
        var path = CollectorApplication.appContext().getDatabasePath(namePrefix + DB_NAME).path
        return path
    }

    @Synchronized
    @SuppressWarnings("deprecated")
    private fun retrieveDB(writable: Boolean, sleepMillis: Long = 1500) : SQLiteDatabase?  = try {
        if (writable) writableDatabase else readableDatabase
    } catch (e: SQLiteException) {
        // wait a certain amount so the connection can be established
        Thread.sleep(sleepMillis)
        try {
            // try again
            if (writable) writableDatabase else readableDatabase
        } catch (e: SQLiteException) {
            // wait a certain amount so the connection can be established
            Thread.sleep(sleepMillis)
            try {
                // try again
                if (writable) writableDatabase else readableDatabase
            } catch (e: SQLiteException) {
                // if we get still errors at this point the database
                // is either not available anymore or broken. we need
                // to restart the app
                ActivityCoordinator.appRestart(CollectorApplication.appContext())
                null
            }
        }
    }

    @Synchronized
    @SuppressWarnings("deprecated")
    private fun restart() {
        // Only null or closed handles are reopened, so calling this repeatedly is cheap.
        if (db == null || !db!!.isOpen) {
            db = retrieveDB(true)
        }

        if (dbRead == null || !dbRead!!.isOpen) {
            dbRead = retrieveDB(false)
        }
    }

    fun stop(completion: () -> Unit) {
        db?.close()
        dbRead?.close()
        completion()
    }

    /**
     * Copies the assets over both files again, then replays every upgrade script from the reset
     * version.
     */
    fun factoryReset(onCompletion: () -> Unit) {
        Preferences.resetDatabaseVersion(app)
        // create the database
        createDatabase()

        // database has been loaded. It respects the version
        // of Retro Game Collector, so certain data needs to get updated
        upgradeDatabaseStructureIfNeeded()
        onCompletion()
    }

    /**
     * Only the main file is removed; the REF_ copy stays on disk.
     */
    fun delete(onCompletion: () -> Unit) = stop { // first close the database
        // when stopped, delete the db file
        File(databasePath()).delete()
        onCompletion()
    }

    /**
     * Resets the stored version so every upgrade script is replayed on the existing data. Scripts
     * must tolerate running twice; duplicate-column errors, for example, are ignored in
     * performQuery.
     */
    fun performMaintenance(onCompletion: () -> Unit) {
        Preferences.resetDatabaseVersion(app)
        // database has been loaded. It respects the version
        // of Retro Game Collector, so certain data needs to get updated
        upgradeDatabaseStructureIfNeeded()
        onCompletion()
    }

    private fun createDatabase() {
        // database doesn't exist, copy a fresh pre-built version
        // from the assets
        copyDataBase(databasePath())
        copyDataBase(databasePath(DBHandler.REFDB_PREFIX))

        initialDatabaseUpgrade()
    }

    /**
     * Checks only the main file, so a missing REF_ copy does not trigger a new copy.
     */
    private fun databaseExists(): Boolean {
        return try {
            val path = databasePath()
            val dbFile = File(path)
            dbFile.exists()
        } catch (e: SQLiteException) {
            false
        }
    }

    private fun copyDataBase(destinationPath: String) {
        // Both shared handles must be closed before the file under them is replaced.
        stop {}

        // Opening through the helper makes it create the database file and its directory, so
        // FileOutputStream has a folder to write into. close() then releases that connection
        // before the overwrite.
        writableDatabase
        close()

        // DUMMY apps get dummy.sqlite and all others an asset named like the database. The main
        // and REF_ copies come from the same asset.
        val databaseName = if (app.appType == CollectorAppType.DUMMY) {
            "dummy.sqlite"
        } else DB_NAME
        // copy the db from the assets
        val assetInputStream = CollectorApplication.appContext().assets.open("db/" + databaseName)

        // Get the destination database
        val destinationOutputStream = FileOutputStream(destinationPath)

        // copy input to output in 1k pieces
        val buffer = ByteArray(1024)
        var bufferLength = assetInputStream!!.read(buffer)
        while (bufferLength > 0) {
            destinationOutputStream.write(buffer, 0, bufferLength)
            bufferLength = assetInputStream!!.read(buffer)
        }

        destinationOutputStream.flush()
        destinationOutputStream.close()
        assetInputStream!!.close()

        // open the db again
        restart()
    }

    /**
     * Replays sqlupgrade/N.sql starting at the stored version plus one, until an asset is missing.
     * For example, a stored 5 runs 6.sql, then 7.sql, and stops at the first absent number. With
     * force it starts at 101.sql whatever is stored.
     */
    fun upgradeDatabaseStructureIfNeeded(force: Boolean = false) {
        // obtain the current db version
        var currentVersion = if (force) 100 else Preferences.databaseVersion(app)

        // loop the upgrade files until the last one has been reached
        currentVersion += 1

        // Each non-blank line is one statement, run in its own transaction. Statement errors are
        // swallowed in performQuery, so a file counts as applied once it could be read.
        while (true) {
            val fileName = "sqlupgrade/" + currentVersion + ".sql"

            // An IOException ends the replay, whether the file is missing or a read fails
            // mid-file. A file that fails mid-read is not recorded, so it is tried again next
            // time.
            try {
                // try to access the file in the assets
                val inputStream = CollectorApplication.appContext().assets.open(fileName)
                val reader = BufferedReader(InputStreamReader(inputStream))
                var line = reader.readLine()

                // loop the queries and execute them
                while (true) {
                    if (line != null) {
                        if (!line.isBlank()) {
                            executeQuery(line)
                        }
                    } else {
                        break
                    }
                    line = reader.readLine()
                }

            } catch (e: IOException) {
                // no file for this version available
                // no more upgrade . So we break from
                // the loop
                break
            }
            // file existed. query should be executed.
            // update the version
            Preferences.setDatabaseVersion(currentVersion, app)
            currentVersion += 1
        }
    }

    internal fun executeQuery(queries: Array<String>, useTransaction: Boolean = true, background: Boolean = false) {
        LogMaster.log(LogMaster.LogType.DB, "executing " + queries.size + " queries")

        // Fire-and-forget on GlobalScope: the caller gets no completion and sees no errors.
        if (background) {
            GlobalScope.launch(Dispatchers.IO) {
                performQuery(useTransaction, queries)
            }
        } else {
            performQuery(useTransaction, queries)
        }
    }

    /**
     * Returns early when the handle is closed. When db is null, every call is a no-op.
     * Per-statement errors are ignored, so the remaining statements still run and the transaction
     * still commits.
     */
    private fun performQuery(useTransaction: Boolean, queries: Array<String>) {
        if (db != null && !db!!.isOpen) return
        try {
            if (useTransaction) {
                db?.beginTransaction()
            }
            for (query in queries) {
                try {
                    LogMaster.log(LogMaster.LogType.DB, query)
                    db?.execSQL(query)
                } catch (ignore: SQLiteException) {
                } // this is thrown if for example two columns with the same name are created
                catch (ignore: IllegalStateException) {
                }

            }
            // Checked again because with background = true this runs on an IO thread, and stop()
            // may close the handle in the meantime.
            if (db != null && !db!!.isOpen) return
            if (useTransaction) {
                db?.setTransactionSuccessful()
            }

            if (db != null && !db!!.isOpen) return
            if (useTransaction) {
                db?.endTransaction()
            }
        } catch (e: SQLiteException) {

        }
    }

    internal fun executeQuery(query: String, useTransaction: Boolean = false) {
        executeQuery(arrayOf(query))
    }

    /**
     * All rows go into one transaction. A row that clashes on a unique key replaces the existing
     * row, and rows that fail are skipped. An empty list commits an empty transaction.
     */
    internal fun insertQueriesInto(table: String, contentQueries: List<ContentValues>) {
        LogMaster.log(LogMaster.LogType.DB, "inserting " + contentQueries.size + " queries into " + table)
        if (db == null || !db!!.isOpen) return
        db?.beginTransaction()
        for (content in contentQueries) {
            try {
                // insert update if entry already exists
                db?.insertWithOnConflict(table, BaseColumns._ID, content, SQLiteDatabase.CONFLICT_REPLACE)
            } catch (ignore: SQLiteException) {
            } catch (ignore: IllegalStateException) {
            }

        }
        db?.setTransactionSuccessful()
        db?.endTransaction()
    }

    internal fun insertQueryInto(table: String, content: ContentValues) {
        insertQueriesInto(table, listOf(content))
    }

    /**
     * Errors are swallowed and the count of affected rows is discarded.
     */
    internal fun updateQuery(table: String, content: ContentValues, whereClause: String, whereArguments: Array<String>) {
        LogMaster.log(LogMaster.LogType.DB, "executing update query")

        try {
            db?.update(table, content, whereClause, whereArguments)
        } catch (ignore: SQLiteException) {
        } catch (ignore: IllegalStateException) {
        }
    }

    // everything that is in here is empty, as we don't need those methods
    // this implementation relies on an own database, provided by the app
    override fun onCreate(db: SQLiteDatabase) {

    }

    /**
     * Schema versions live in Preferences and the sqlupgrade scripts, so the helper's version
     * stays 1 and this hook has nothing to do.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {

    }
}
