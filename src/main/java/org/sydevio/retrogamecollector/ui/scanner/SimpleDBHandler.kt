/*
 * Opens a named SQLite database through a DatabaseContext over the application context and runs
 * batches of raw SQL against it. The connection is opened once in the constructor, readable or
 * writable by readOnly, and kept in db for every later batch. executeQuery logs the batch size,
 * then runs performQuery on the caller's thread or launches it on the IO dispatcher without
 * waiting. Within a transaction, the transaction is marked successful even when some statements
 * threw.
 */
package org.sydevio.retrogamecollector.ui.scanner

import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import android.database.sqlite.SQLiteOpenHelper

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import org.sydevio.retrogamecollector.coordinator.CollectorApplication
import org.sydevio.retrogamecollector.util.LogMaster

class SimpleDBHandler(private val DB_NAME: String, val readOnly: Boolean) :
    SQLiteOpenHelper(DatabaseContext(CollectorApplication.appContext()), DB_NAME, null, 1) {

    internal val safeThread = Thread()

    internal var db: SQLiteDatabase? = null

    init {
        db = if (readOnly) {
            readableDatabase
        } else {
            writableDatabase
        }
    }

    /**
     * Empty, so no tables are created or migrated here.
     */
    override fun onCreate(db: SQLiteDatabase?) {
    }

    override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
    }

    internal fun executeQuery(queries: Array<String>, useTransaction: Boolean = true, background: Boolean = false) {
        LogMaster.log(LogMaster.LogType.DB, "executing " + queries.size + " queries")
        if (background) {
            // Returns at once; the caller gets no signal of when the batch finishes.
            GlobalScope.launch(context = Dispatchers.IO) {
                performQuery(useTransaction, queries)
            }
        } else {
            performQuery(useTransaction, queries)
        }
    }

    private fun performQuery(useTransaction: Boolean, queries: Array<String>) {
        if (db == null || db!!.isOpen) {
            if (useTransaction) {
                db?.beginTransaction()
            }
            // failing queries are skipped so the rest still run
            for (s in queries) {
                try {
                    LogMaster.log(LogMaster.LogType.DB, s)
                    db?.execSQL(s)
                } catch (ignored: SQLiteException) {
                } catch (ignored: IllegalStateException) {
                }

            }
            if (useTransaction) {
                // Reached even after failed statements, since their exceptions were caught, so the
                // statements that succeeded are committed.
                db?.setTransactionSuccessful()
            }
            if (useTransaction) {
                db?.endTransaction()
            }
        }
    }
}
