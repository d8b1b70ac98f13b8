/*
 * Answers questions that span consoles (searches, random picks, counts and lookups) by reading
 * each console's CollectionManager. Each query takes its managers on the calling thread, reads
 * inside inBackground on the IO dispatcher and hands every result to the main dispatcher. The
 * instance method findGame is the only part with state: searchId lets a newer search silence an
 * older one, which stops reporting at its next console. The companion's findGame breaks the
 * threading pattern and answers synchronously.
 */
package org.sydevio.retrogamecollector.ui.globallist

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.sydevio.retrogamecollector.coordinator.CollectionManager
import org.sydevio.retrogamecollector.coordinator.SessionManager
import org.sydevio.retrogamecollector.datasource.CollectorAppDatasource
import org.sydevio.retrogamecollector.model.CollectionFilter
import org.sydevio.retrogamecollector.model.CollectionType
import org.sydevio.retrogamecollector.model.CollectorApp
import org.sydevio.retrogamecollector.model.Game
import org.sydevio.retrogamecollector.ui.collectionlist.CollectionListViewModel
import org.sydevio.retrogamecollector.ui.more.CollectionValueCalculator

/**
 * Games across all installed consoles, read from each console's collection manager. The managers
 * are taken on the calling thread (making one posts to that thread's looper); the games are then
 * read on a background thread and every result is delivered on the main thread.
 */
class GlobalGameDatasource {

    /**
     * One step of a search: the console being read (null once finished) and the matches so far.
     */
    data class ProgressInfo(val currentlyScanningApp: CollectorApp?, val matches: List<Match>, val finished: Boolean)

    /**
     * cellTypes are the game cells that this console's list view model produced for the search,
     * ready to display.
     */
    data class Match(val collectorApp: CollectorApp, val cellTypes: List<CollectionListViewModel.CellType>)

    // Only the newest search reports; an older one still running stops at its next console.
    @Volatile
    private var searchId = 0

    /**
     * Finds the games of collectionType in every installed console whose name contains each word of
     * term (all games when term is null), in the cells of that console's list.
     */
    fun findGame(
        term: String?,
        context: Context,
        filter: CollectionFilter?,
        showConsole: Boolean,
        collectionType: CollectionType,
        onProgress: (ProgressInfo) -> Unit
    ) {
        // Taking a new id means any search still running sees a mismatch and goes quiet.
        val id = ++searchId
        val managers = installedManagers()
        // The caller's filter is copied, not changed. A term of "super mario" gives searchTerm
        // "super mario" and searchTerms [super, mario]. A null term gives no search term and an
        // empty word list, which matches every game.
        val searchFilter = (filter ?: CollectionFilter()).copy(
            searchTerm = term?.trim(),
            searchTerms = term?.trim()?.split(" ") ?: listOf()
        )

        inBackground({ report ->
            val matches = mutableListOf<Match>()
            for ((app, manager) in managers) {
                // A superseded search returns without sending its finished report, so onProgress
                // only ever sees the newest search finish.
                if (id != searchId) return@inBackground
                // Progress is reported before each console is read, naming that console along with
                // a snapshot of the matches so far. The copy keeps matches added later on this
                // thread out of the list the main thread receives.
                report(ProgressInfo(app, matches.toList(), false))
                val viewModel = CollectionListViewModel(
                    manager.collection(collectionType), collectionType, context, searchFilter.copy(),
                    CollectionListViewModel.Visualisation.ListView, showConsole, app
                )
                val cellTypes = viewModel.gameOnlyCellTypes()
                // The view model is needed only for its cell types, so it is shut down at once.
                viewModel.willDie()
                if (cellTypes.isNotEmpty()) {
                    matches.add(Match(app, cellTypes))
                }
            }
            // The final report has no console and has finished set. It carries the matches list
            // itself, because nothing adds to it after this point.
            if (id == searchId) report(ProgressInfo(null, matches, true))
        }, onProgress)
    }

    companion object {
        private fun installedManagers(): List<Pair<CollectorApp, CollectionManager>> =
            CollectorAppDatasource.availableApps().map { it to SessionManager.collectionManager(it) }

        /**
         * Runs work on a background thread; each result it reports is passed to onResult on the
         * main thread.
         */
        private fun <T> inBackground(work: ((T) -> Unit) -> Unit, onResult: (T) -> Unit) {
            GlobalScope.launch(Dispatchers.IO) {
                // Every report is a separate launch on the main dispatcher, so the work keeps
                // running while results are shown.
                work { result ->
                    GlobalScope.launch(Dispatchers.Main) { onResult(result) }
                }
            }
        }

        private fun gamesByApp(
            collectionType: CollectionType,
            onResult: (Map<CollectorApp, List<Game>>) -> Unit,
            transform: (List<Game>) -> List<Game>
        ) {
            val managers = installedManagers()
            inBackground({ report ->
                report(managers.associate { (app, manager) -> app to transform(manager.collection(collectionType)) }
                    .filterValues { it.isNotEmpty() })
            }, onResult)
        }

        fun gamesInCollection(
            collectionType: CollectionType,
            includeCustomGames: Boolean,
            onResult: (Map<CollectorApp, List<Game>>) -> Unit
        ) {
            // Custom games are removed unless includeCustomGames is true.
            gamesByApp(collectionType, onResult) { games -> games.filter { includeCustomGames || !it.isCustom } }
        }

        /**
         * Per console, its wanted (or owned) games in random order; consoles without any are left
         * out.
         */
        fun findRandomGames(wanted: Boolean = false, onResult: (Map<CollectorApp, List<Game>>) -> Unit) {
            gamesByApp(if (wanted) CollectionType.WANTED else CollectionType.COLLECTION, onResult) { it.shuffled() }
        }

        /**
         * The number of games (game media types only) of collectionType in the given consoles.
         */
        fun gameCount(apps: List<CollectorApp>, collectionType: CollectionType, onResult: (Int?) -> Unit) {
            // Managers are created on the calling thread; only the counting happens in the
            // background.
            val managers = apps.map { SessionManager.collectionManager(it) }
            inBackground({ report ->
                report(managers.sumOf { manager -> manager.collection(collectionType).count { it.isGameMediatype() } })
            }, onResult)
        }

        /**
         * The installed console with this identifier and its game with this media id, or null when
         * either is missing.
         */
        fun findGame(console: String, mediaId: Int, onResult: (Pair<CollectorApp, Game>?) -> Unit) {
            // Runs entirely on the calling thread and calls onResult before returning. A console
            // that is not among the available apps gives null.
            val app = CollectorAppDatasource.availableApps().firstOrNull { it.identifier == console }
            val game = app?.let { SessionManager.collectionManager(it).gameWith(mediaId) }
            onResult(if (app != null && game != null) Pair(app, game) else null)
        }

        /**
         * Recalculates and stores the totals (game counts, value, history) of each console.
         */
        fun updateAppTotals(apps: List<CollectorApp>) {
            GlobalScope.launch(Dispatchers.IO) {
                // Each console's completion is ignored, so the caller gets no signal when the
                // totals are done.
                apps.forEach { CollectionValueCalculator.updateTotals(it) {} }
            }
        }
    }
}
