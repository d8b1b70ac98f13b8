/*
 * Makes sure a local barcode SQLite database is present and recent, then resolves scanned barcodes
 * to a game or a title. Construction either reports readiness straight away or downloads and
 * unzips the archive into the app's files directory. onReady is posted to the main looper on every
 * path. lookup opens the database lazily and tries a matched game, then a locally stored title,
 * then an online request, posting each result to the main looper.
 */
package org.sydevio.retrogamecollector.ui.scanner

import android.os.Handler
import android.os.Looper
import org.sydevio.retrogamecollector.coordinator.CollectorApplication
import org.sydevio.retrogamecollector.coordinator.DownloadManager
import org.sydevio.retrogamecollector.coordinator.GlobalSessionManager
import org.sydevio.retrogamecollector.coordinator.Preferences
import org.sydevio.retrogamecollector.model.CollectorApp
import org.sydevio.retrogamecollector.model.Game
import org.sydevio.retrogamecollector.services.NetworkCaller
import org.sydevio.retrogamecollector.services.PGBarcodeLookupRequest
import org.sydevio.retrogamecollector.util.hasBeenLongerThanDays
import java.io.File
import java.util.Date

class BarcodeDatasource(val onReady: (success: Boolean) -> Unit, val allGames: List<Game>, val collectorApp: CollectorApp) {
    companion object {
        const val url = "https://data.example/publicstorage/bardata.zip"
        const val zipName = "bardata.zip"
        const val databaseName = "bardata.sqlite"
        /**
         * Age in days after which the data is downloaded again, measured from the date saved by
         * the download callback.
         */
        const val maxDaysBeforeUpdate = 7
    }

    /**
     * Stays null until the first lookup opens it, and is reused by later lookups.
     */
    private var database: SimpleDBHandler? = null

    init {
        if (databaseAvailable() && !needsFetchAndUpdateContent()) {
            // Posting rather than calling onReady directly lets the constructor return first. The
            // callback then runs on the main thread after the caller already holds the new
            // instance.
            Handler(Looper.getMainLooper()).post(object : Runnable {
                override fun run() {
                    onReady(true)
                }
            })
        } else {
            // A missing file and stale data both lead to a fresh download.
            downloadDatabase()
        }
    }

    private fun needsFetchAndUpdateContent(): Boolean {
        // With no saved date, as on first run, the data counts as stale; otherwise staleness is
        // whatever hasBeenLongerThanDays reports for maxDaysBeforeUpdate.
        Preferences.lastBarcodeDataDate()?.let { lastBarcodeDataDate ->
            return lastBarcodeDataDate.hasBeenLongerThanDays(maxDaysBeforeUpdate)
        } ?: run {
            return true
        }
    }

    private fun downloadDatabase() {
        DownloadManager.downloadAndUnzip(
                url,
                zipName,
                CollectorApplication.appContext().filesDir.toString(),
                {
                },
                {
                    // Only this callback records the download date, which restarts the age check
                    // from now; the other callback reports readiness without touching the date.
                    Preferences.setLastBarcodeDataDate(Date())
                    Handler(Looper.getMainLooper()).post(object : Runnable {
                        override fun run() {
                            // Readiness comes from whether the database file exists, not from the
                            // download outcome, so a file already on disk still yields
                            // onReady(true).
                            onReady(databaseAvailable())
                        }
                    })
                },
                {
                    Handler(Looper.getMainLooper()).post(object : Runnable {
                        override fun run() {
                            onReady(databaseAvailable())
                        }
                    })
                }
        )
    }

    private fun databasePath(): String {
        // The archive is unzipped into filesDir, so the database is expected directly inside it
        // under databaseName.
        return CollectorApplication.appContext().filesDir.toString() + "/" + databaseName
    }

    private fun databaseAvailable(): Boolean {
        return File(databasePath()).exists()
    }

    fun lookup(
            barcode: String,
            onFindGame: (Game) -> Unit,
            onFindText: (String) -> Unit,
            onError: () -> Unit
    ) {
        if (database == null) {
            database = SimpleDBHandler(databaseName, true)
        }
        database?.let { nonNullDatabase ->
            nonNullDatabase.barscannerMediaId(barcode, collectorApp.identifier)?.let { nonNullIdentifier ->
                allGames.find { it.mediaId == nonNullIdentifier }?.let { nonNullGame ->
                    Handler(Looper.getMainLooper()).post(object : Runnable {
                        override fun run() {
                            onFindGame(nonNullGame)
                        }
                    })
                    // Returning from lookup here skips the title and online searches once a game
                    // is found.
                    return
                }
            }
            val localTitle = nonNullDatabase.barscannerText(barcode)
            // A null or empty title from the local table moves on to the online request.
            if (!localTitle.isNullOrEmpty()) {
                Handler(Looper.getMainLooper()).post(object : Runnable {
                    override fun run() {
                        onFindText(localTitle)
                    }
                })
                return
            }
            // Not in the local database: fall back to the online lookup
            onlineBarcodeLookup(barcode) { onlineTitle ->
                if (onlineTitle != null && onlineTitle.isNotEmpty()) {
                    Handler(Looper.getMainLooper()).post(object : Runnable {
                        override fun run() {
                            onFindText(onlineTitle)
                        }
                    })
                } else {
                    Handler(Looper.getMainLooper()).post(object : Runnable {
                        override fun run() {
                            onError()
                        }
                    })
                }
            }
            return
        }
    }

    private fun onlineBarcodeLookup(barcode: String, onCompletion: (String?) -> Unit) {
        NetworkCaller.call(
                PGBarcodeLookupRequest(barcode = barcode),
                GlobalSessionManager.httpClient,
                { result ->
                    Handler(Looper.getMainLooper()).post(object : Runnable {
                        override fun run() {
                            onCompletion(result)
                        }
                    })
                }
        )
    }


}
