/*
 * Keeps a collector app's downloaded content current: prices and ratings, the master game lists,
 * the reference database and cover images. fetchAndUpdateContent is the entry point. It reads sync
 * dates stored in Preferences to decide which refreshes are due, then starts each one as a network
 * call. A DispatchGroup is entered once per started task, so one completion callback runs on the
 * main thread after every task has left. Each network handler captures the app identifier before
 * its request and drops the response if the identifier differs afterwards. Cover downloads run
 * separately, limited by a stored attempt counter that updateReferenceDB resets.
 */
package org.sydevio.retrogamecollector.datasource

import android.os.Handler
import android.os.Looper
import java.util.Date
import java.util.concurrent.Executors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.sydevio.retrogamecollector.coordinator.DownloadManager
import org.sydevio.retrogamecollector.coordinator.GlobalSessionManager
import org.sydevio.retrogamecollector.coordinator.Preferences
import org.sydevio.retrogamecollector.coordinator.SessionManager
import org.sydevio.retrogamecollector.model.CollectorApp
import org.sydevio.retrogamecollector.model.Game
import org.sydevio.retrogamecollector.services.NetworkCaller
import org.sydevio.retrogamecollector.services.PGListingRequest
import org.sydevio.retrogamecollector.services.PGMasterListRequest
import org.sydevio.retrogamecollector.services.PGReferenceDBRequest
import org.sydevio.retrogamecollector.ui.more.CollectionValueCalculator
import org.sydevio.retrogamecollector.util.DispatchGroup
import org.sydevio.retrogamecollector.util.Utils
import org.sydevio.retrogamecollector.util.hasBeenLongerThanDays

/**
 * Every member lives in the companion object, so callers use it without creating an instance.
 */
class ContentUpdateHandler {
    companion object {
        private const val coverDefaultSuffix = ".jpg"
        private const val coverPalSuffix = "_PAL.jpg"
        private const val coverThumbnailSuffix = "_small@2x.jpg"
        /**
         * The same threshold decides both the pricing refresh and the content refresh.
         */
        private const val maxDaysBeforePriceSync: Int = 3

        private fun needsPriceUpdate(app: CollectorApp): Boolean {
            // No stored date means pricing has never synced, so an update is due.
            val lastUpdate = Preferences.lastPricingSyncDate(app) ?: return true
            return lastUpdate.hasBeenLongerThanDays(maxDaysBeforePriceSync)
        }

        private fun needsContentUpdate(app: CollectorApp): Boolean {
            // Falls back to the pricing date when no content date is stored, and returns true only
            // when both are missing. For example, with no content date and pricing synced one day
            // ago, the pricing date is used and checked against the 3-day limit.
            val last = Preferences.lastContentUpdateDate(app) ?: Preferences.lastPricingSyncDate(app) ?: return true
            return last.hasBeenLongerThanDays(maxDaysBeforePriceSync)
        }

        /**
         * The lock is on the companion object and is held only while this method runs; callbacks
         * that fire afterwards run outside it.
         */
        @Synchronized
        fun fetchAndUpdateContent(dbHandler: DBHandler,
                                  force: Boolean = false,
                                  pricingOnly: Boolean = false,
                                  collectorApp: CollectorApp,
                                  onUpdateLists: () -> Unit,
                                  onCompletion: (Boolean) -> Unit,
                                  onUpdatePricingAndRating: (List<String>, List<String>) -> Unit) {

            val dispatchGroup = DispatchGroup()
            // Only a pricing failure clears this flag; the results of the master list and
            // reference DB updates do not change what onCompletion receives.
            var successful = true

            if (needsPriceUpdate(collectorApp) || force) {
                dispatchGroup.enter()
                updatePricingAndRatings(
                        collectorApp,
                    { result ->
                        if (!result) {
                            successful = false
                        } else {
                            Preferences.setLastPricingSyncDate(Date(), collectorApp)
                            // The group is entered again before the leave below, so its count
                            // cannot reach zero and fire notify until the collection totals have
                            // also been recomputed.
                            dispatchGroup.enter()

                            GlobalScope.launch(Dispatchers.IO) {
                                CollectionValueCalculator.updateTotals(collectorApp) {
                                    dispatchGroup.leave()
                                }
                            }
                        }

                        dispatchGroup.leave()
                    },
                        onUpdatePricingAndRating = onUpdatePricingAndRating
                    )
            }

            // force overrides pricingOnly, which only suppresses a content update that is due by
            // date. For example, pricingOnly=true with force=false skips both requests here even
            // when the content date is stale.
            if ((needsContentUpdate(collectorApp) && !pricingOnly) || force) {
                dispatchGroup.enter()
                updateMasterLists(
                    dbHandler,
                    collectorApp = collectorApp,
                    onUpdateLists = onUpdateLists,
                    onCompletion = { result -> dispatchGroup.leave() }
                )

                // The master lists and the reference DB each hold their own group entry, so the
                // two requests can finish in any order.
                dispatchGroup.enter()
                updateReferenceDB(
                    dbHandler,
                    collectorApp = collectorApp,
                    onCompletion = {
                        Preferences.setLastContentUpdateDate(Date(), collectorApp)
                        dispatchGroup.leave()
                    }
                )
            }

            dispatchGroup.notify {
                // Posting to the main looper means onCompletion runs on the UI thread, whichever
                // background callback left the group last.
                Handler(Looper.getMainLooper()).post {
                    onCompletion(successful)
                }
            }
        }

        fun updateReferenceDB(dbHandler: DBHandler, collectorApp: CollectorApp, onCompletion: (Boolean) -> (Unit)) {
            // We don't need to download or import any content for custom types
            if (collectorApp.customConsoleType != null) {
                onCompletion(true)
                return
            }

            // The refresh mark is set before the request, so it stays set even if the response is
            // later dropped or fails.
            SessionManager.markAsNeedingRefresh(collectorApp)
            // Captured now and compared in the response handler to detect that the app's
            // identifier changed while the request was in flight.
            val instanceID = collectorApp.identifier

            NetworkCaller.call(
                    PGReferenceDBRequest(collectorApp),
                    client = GlobalSessionManager.httpClient,
                onResponse = {
                        // Ignore the response if the active app changed in the meantime
                        if (collectorApp.identifier != instanceID) {
                            onCompletion(false)
                            return@call
                        }

                        dbHandler.updateContentFromReferenceDatabase(it)
                        Preferences.setRemainingCoverDownloadAttempts(5, collectorApp) // allows missing covers to be downloaded again
                        onCompletion(true)
                    },
                onError = { onCompletion(false) }
            )
        }

        /**
         * Replaces each list returned by the server by name. Local lists with the same name are
         * deleted and a fresh row is inserted, so list ids change and the stored excluded-list ids
         * must be remapped.
         */
        private fun updateMasterLists(
            dbHandler: DBHandler,
            collectorApp: CollectorApp,
            onUpdateLists: () -> (Unit),
            onCompletion: (Boolean) -> (Unit)
        ) {
            SessionManager.markAsNeedingRefresh(collectorApp)
            val instanceID = collectorApp.identifier

            NetworkCaller.call(
                    PGMasterListRequest(collectorApp),
                    client = GlobalSessionManager.httpClient,
                onResponse = { lists ->
                        // Ignore the response if the active app changed in the meantime
                        if (collectorApp.identifier != instanceID) {
                            onCompletion(false)
                            return@call
                        }

                        val prevLists = dbHandler.retrieveGameLists()

                        val listNameToOldId = mutableMapOf<String, Int>();
                        lists.forEach { list ->
                            val existingList = prevLists.filter { it.name == list.name }
                            // If several local lists share a name, the map keeps only the id of
                            // the last one.
                            existingList.forEach {
                                listNameToOldId.set(it.name, it.listId)

                                it.deleteFromDatabase(dbHandler)
                            }

                            // Lists are inserted even when no local list with that name existed,
                            // so new server lists are added as well.
                            dbHandler.insertGameList(name = list.name, tag = list.tag, mediaIds = list.mediaIds, changedOn = Utils.timestamp())
                        }

                        // Remap excluded list ids from the replaced lists to the newly inserted ones
                        Preferences.excludedLists(collectorApp)?.let {
                            val newExcludedLists = dbHandler.retrieveGameLists()
                            val mappedLists = it.toMutableList()

                            // Example: excluded ids [4, 7], and the list "Top" had old id 4 and
                            // was reinserted as id 12; the result is [7, 12]. Ids of lists the
                            // server did not send are left as they are.
                            listNameToOldId.forEach { entry ->
                                val listId = mappedLists.firstOrNull { it == entry.value }
                                if (listId != null) {
                                    mappedLists.remove(listId)

                                    val realList = newExcludedLists.firstOrNull { it.name == entry.key }
                                    if (realList != null) {
                                        mappedLists.add(realList.listId)
                                    }
                                }
                            }

                            Preferences.setExcludedLists(mappedLists, collectorApp)
                        }

                        onUpdateLists()
                        onCompletion(true)
                    },
                onError = { onCompletion(false) }
            )
        }

        /**
         * Makes two chained requests, the listing endpoint and then the average listing endpoint.
         * It passes both results to onUpdatePricingAndRating only when both succeed and the
         * identifier is unchanged; any error or identifier change reports false.
         */
        private fun updatePricingAndRatings(
            app: CollectorApp,
            onCompletion: (Boolean) -> Unit,
            onUpdatePricingAndRating: (List<String>, List<String>) -> (Unit)
        ) {
            // We don't need to download or import any content for custom types
            if (app.customConsoleType != null) {
                onCompletion(true)
                return
            }

            val instanceID = app.identifier

            NetworkCaller.call(
                    PGListingRequest(app, PGListingRequest.Endpoint.PGListing),
                    client = GlobalSessionManager.httpClient,
                onResponse = { pgListings ->
                        // Ignore the response if the active app changed in the meantime
                        if (app.identifier != instanceID) {
                            onCompletion(false)
                            return@call
                        }

                        NetworkCaller.call(
                                PGListingRequest(app, PGListingRequest.Endpoint.AverageListing),
                                client = GlobalSessionManager.httpClient,
                            onResponse = { averageListings ->
                                    if (app.identifier != instanceID) {
                                        onCompletion(false)
                                        return@call
                                    }

                                    onUpdatePricingAndRating(pgListings, averageListings)
                                    onCompletion(true)
                                },
                            onError = { onCompletion(false) }
                        )
                    },
                onError = { onCompletion(false) }
            )
        }

        fun downloadCover(
            game: Game,
            app: CollectorApp,
            includeThumbnail: Boolean,
            onCompletion: (Boolean) -> Unit
        ) {
            val baseURL = "${app.mediaBaseUrl}/${game.mediaId}"
            val baseFilename = game.mediaId
            val entries = listOf(
                Pair("$baseURL$coverDefaultSuffix", "$baseFilename$coverDefaultSuffix"),
                Pair("$baseURL$coverPalSuffix", "$baseFilename$coverPalSuffix")
            ) + if (includeThumbnail)
                listOf(Pair("$baseURL$coverThumbnailSuffix", "$baseFilename$coverThumbnailSuffix"))
            else listOf()
            // Only the download failure callbacks write this flag; notify reads it once every
            // entry has left the group.
            var hasError = false

            val group = DispatchGroup()

            entries.forEach { pair ->
                group.enter()
                // The first callback is empty, the second only leaves the group, and the third
                // records a failure before leaving.
                DownloadManager.download(pair.first, pair.second, resourceDirectory(app),
                    {},
                    {
                        group.leave()
                    },
                    {
                        // A missing PAL cover is not treated as an error
                        if (!pair.second.contains(coverPalSuffix)) {
                            hasError = true
                        }

                        group.leave()
                    })
            }

            // Reports true when every non-PAL file downloaded, because PAL failures never set
            // hasError.
            group.notify { onCompletion(!hasError) }
        }

        fun checkAndDownloadMissingCovers(gameList: List<Game>, app: CollectorApp) {
            if (app.settings.noAutoDownloadCovers) {
                return
            }

            // A missing count counts as 0. A stored 5 gives 4 and the run proceeds; a stored 1
            // gives 0 and the method returns, so a run needs a stored count of at least 2.
            val attempts = (Preferences.remainingCoverDownloadAttempts(app) ?: 0) - 1
            if (attempts <= 0) {
                return
            }

            val baseURL = "${app.mediaBaseUrl}/"
            val lastVersion = Preferences.lastContentVersion(app)
            // When the stored content version is older than the settings version, the datasource
            // supplies the media ids whose covers changed; those covers are downloaded again even
            // if a thumbnail exists.
            val isUpdatedVersion = lastVersion < app.settings.prefs_DBCONTENTVER
            val updatedCovers =
                if (isUpdatedVersion) ContentUpdateHandlerDatasource.updatedCovers(
                    app.settings.prefs_DBCONTENTVER,
                    app.appType
                ) else listOf()
            val updatedCoverPALs = if (isUpdatedVersion) ContentUpdateHandlerDatasource.updatedCoversPAL(
                app.settings.prefs_DBCONTENTVER,
                app.appType
            ) else listOf()

            var completionCount = 0
            // completionCount is only changed by tasks on this single-thread executor, which
            // serializes its increments and decrements across download callbacks.
            val serialExecutor = Executors.newFixedThreadPool(1)

            // Reset the attempts; a failed download restores the decremented count.
            Preferences.setRemainingCoverDownloadAttempts(0, app)

            GlobalScope.launch(Dispatchers.IO) {
                // Custom games are skipped, as are games whose thumbnail is already on disk and
                // whose cover is not in the updated list.
                gameList.filter { !it.isCustom }.forEach { game ->
                    val hasUpdatedCover = updatedCovers.contains(game.mediaId)

                    if (coverExists(
                            app,
                            game,
                            null,
                            FileManager.Size.Thumbnail
                        ) && !hasUpdatedCover
                    ) {
                        return@forEach
                    }

                    val name = game.mediaId.toString() + coverThumbnailSuffix
                    val url = "$baseURL$name"

                    if (hasUpdatedCover) {
                        // Queued before the download starts, so on the serial executor this
                        // increment runs before that download's decrement.
                        serialExecutor.execute { completionCount += 1 }
                    }

                    DownloadManager.download(
                        url, name, resourceDirectory(app),
                        {},
                        {
                            if (hasUpdatedCover) {
                                serialExecutor.execute {
                                    completionCount -= 1

                                    // The content version is stored only when the count returns to
                                    // zero. A failed updated cover never decrements it, so after
                                    // such a failure the version is not recorded in that run.
                                    if (completionCount == 0) {
                                        // All updated covers are downloaded; remember the content version.
                                        GlobalScope.launch(Dispatchers.Main) {
                                            Preferences.setLastContentVersion(
                                                app.settings.prefs_DBCONTENTVER,
                                                app
                                            )
                                        }
                                    }
                                }
                            }
                        },
                        {
                            // A failure restores the decremented count, so each failing run lowers
                            // the stored attempts by one.
                            Preferences.setRemainingCoverDownloadAttempts(attempts, app)
                        }
                    )
                }
            }
        }
    }
}
