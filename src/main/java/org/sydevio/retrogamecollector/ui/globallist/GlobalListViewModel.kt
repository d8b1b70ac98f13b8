/*
 * Builds one game list that spans every collector app, in three modes: owned, wanted and an
 * all-games search. search() schedules a datasource lookup on a Handler, and every progress
 * callback is stored in lastProgress before onUpdate fires. The caller then asks cellTypes() to
 * turn that snapshot into rows on an IO coroutine; there it drops hidden and filtered-out games,
 * groups rows under console headers or sorts them by name, and builds scrubber indexes. A random
 * request id means a result reaches the main thread only if no newer cellTypes() call was made in
 * the meantime. shouldRefresh() adds games to hiddenGames or removes them as they are edited, each
 * search that is not skipped clears that list, and currentCollection() and randomGame() reuse
 * cellTypes() once a scan has finished.
 */
package org.sydevio.retrogamecollector.ui.globallist

import android.content.Context
import android.os.Handler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import java.util.UUID
import org.sydevio.retrogamecollector.R
import org.sydevio.retrogamecollector.datasource.CSVGameExportHandler
import org.sydevio.retrogamecollector.model.CollectionFilter
import org.sydevio.retrogamecollector.model.CollectionType
import org.sydevio.retrogamecollector.model.CollectorApp
import org.sydevio.retrogamecollector.model.Game
import org.sydevio.retrogamecollector.model.GameQuantity
import org.sydevio.retrogamecollector.ui.collectionlist.CollectionListCellViewModel
import org.sydevio.retrogamecollector.ui.collectionlist.CollectionListViewModel
import org.sydevio.retrogamecollector.ui.components.PGScrubber
import org.sydevio.retrogamecollector.ui.overview.AppIconDatasource
import org.sydevio.retrogamecollector.util.sortedName
import org.sydevio.retrogamecollector.viewmodel.GamePricingViewModel

/**
 * selectedList is public and mutable, but updateSelectedList() should be used to change it so that
 * the filter is reset and a new search is forced.
 */
class GlobalListViewModel(internal val context: Context, var selectedList: ListType) {

    sealed class CellType {
        /* Game item */
        class GAME(val viewModel: CollectionListCellViewModel): CellType()

        /* Collector App header */
        class CONSOLEHEADER(val viewModel: GlobalListConsoleHeaderHolderViewModel): CellType()

        /* A status message, e.g. the app currently being scanned */
        class STATUS(val title: String): CellType()

        /**
         * Gives each row kind its own integer from the companion object, so the three kinds never
         * share a view type.
         */
        fun viewType(): Int {
            return when (this) {
                is GAME -> gameViewId
                is CONSOLEHEADER -> headerViewId
                is STATUS -> statusViewId
            }
        }

        companion object {
            val gameViewId = 0
            val headerViewId = 1
            val statusViewId = 2
        }
    }

    /**
     * Written by cellTypes() from its background coroutine, and also returned through its
     * callback.
     */
    internal var showEmptyState = false
    /**
     * Latest snapshot from the datasource; search callbacks overwrite it and cellTypes() and
     * currentCollection() read it.
     */
    internal var lastProgress: GlobalGameDatasource.ProgressInfo? = null
    var filter: CollectionFilter = CollectionFilter()
    /**
     * When true, Owned and Wanted are grouped under console headers like Search, which also
     * switches the scrubber to header labels.
     */
    var alwaysGroupByConsole = false

    /**
     * Set on every cellTypes() call; a background result is delivered only if its id still matches
     * this value.
     */
    private var lastCellTypesRequestId: String? = null
    private var searchTerm: String? = null
    private var datasource = GlobalGameDatasource()

    private val appIconDatasource = AppIconDatasource()

    /**
     * Games edited out of the current list since the last search; they stay hidden even if the
     * datasource snapshot still contains them.
     */
    private var hiddenGames: MutableList<Game> = mutableListOf()

    fun showBottomBar(): Boolean {
        return selectedList.showBottomBar()
    }

    fun search(termParameter: String?, force: Boolean = false, onUpdate: () -> Unit) {
        // Normalises "" to null, so clearing the field and having no term count as the same
        // search.
        val term = if (termParameter == "") { null } else { termParameter }

        // Identical terms are ignored unless force is set; updateSelectedList() forces, and
        // reset() clears the stored term so the next call runs.
        if (term == searchTerm && !force) { return }

        // The no-argument Handler binds to the calling thread's Looper, so search must be called
        // from a thread that has one.
        val handler = Handler()

        hiddenGames.clear()
        searchTerm = term
        // Typed terms wait 500 ms as a debounce, while clearing the term runs at once.
        val delay = if (term != null) { 500L } else{ 0L }

        when (selectedList) {
            ListType.Owned, ListType.Wanted-> {
                // Owned and Wanted query even when the term is null, which lists the whole
                // collection of that type.
                handler.postDelayed({
                    datasource.findGame(term,
                        context,
                        null,
                        !shouldGroupByConsole(),
                        selectedList.collectionType()
                    ) { progress ->
                        lastProgress = progress
                        onUpdate()
                    }
                }, delay)
            }

            ListType.Search -> {
                handler.postDelayed({
                    // Debounce check: if the user typed "ma" and then "mar" within 500 ms, the
                    // post for "ma" sees searchTerm is "mar" and returns without querying.
                    if (term != searchTerm) { return@postDelayed }

                    if (term == null || term.length == 0) {
                        // An empty search becomes a finished progress with no matches, so the list
                        // empties without scanning any app.
                        lastProgress = GlobalGameDatasource.ProgressInfo(null, emptyList(), true)

                        onUpdate()
                    } else {
                        datasource.findGame(term,
                            context,
                            null,
                            !shouldGroupByConsole(),
                            selectedList.collectionType()
                        ) { progress ->
                            lastProgress = progress
                            onUpdate()
                        }
                    }
                }, delay)
            }

        }
    }

    private fun shouldGroupByConsole(): Boolean {
        return (alwaysGroupByConsole || selectedList.groupByConsole())
    }

    /**
     * Each enabled flag can only reject a game. For example, duplicatesOnly rejects a game whose
     * Game-item quantity is 1, and gamesThatOnlyHaveTheBox keeps a game only if it has a box and
     * no game item.
     */
    private fun gameShownByFilter(game: Game): Boolean {
        if (!filterActive()) { return true }

        if (filter.duplicatesOnly && game.quantity(GameQuantity.Item.Game) < 2) {
            return false
        }

        if (filter.forSaleOnly && !game.statS) {
            return false
        }

        if (filter.gamesWithoutBoxesOnly && game.hasBox()) {
            return false
        }

        if (filter.gamesWithoutManualsOnly && game.hasManual()) {
            return false
        }

        if (filter.gamesThatOnlyHaveTheBox && !game.hasBox()) {
            return false
        }

        if (filter.gamesThatOnlyHaveTheBox && game.hasGame()) {
            return false
        }

        return true
    }

    /**
     * Synchronized on this view model. It keeps only GAME cells that are neither hidden nor
     * rejected by the filter, drops HEADER and NOGAMESFOUND cells, and omits any app left with no
     * cells.
     */
    @Synchronized
    internal fun matchesWithHiddenItems(progress: GlobalGameDatasource.ProgressInfo): MutableList<GlobalGameDatasource.Match> {
        val result = mutableListOf<GlobalGameDatasource.Match>()

        // Iterates over a copy of the match list, not over the progress object's own list.
        for (match in progress.matches.toMutableList()) {
            val collectorApp = match.collectorApp
            val cellTypes = match.cellTypes.filter { cell ->
                return@filter when (cell) {
                    is CollectionListViewModel.CellType.GAME -> {
                        !(hiddenGames.contains(cell.viewModel.game) || !gameShownByFilter(cell.viewModel.game))
                    }
                    is CollectionListViewModel.CellType.HEADER -> false
                    is CollectionListViewModel.CellType.NOGAMESFOUND -> false
                }
            }

            val resultItem = GlobalGameDatasource.Match(collectorApp, cellTypes)

            if (resultItem.cellTypes.isNotEmpty()) {
                result.add(resultItem)
            }
        }

        return result
    }

    fun cellTypes(onReady: (cellTypes: List<CellType>, scrubIndexes: List<PGScrubber.Index>, shouldShowEmptyState: Boolean) -> Unit) {
        fun lastRequestId(instance: GlobalListViewModel): String? {
            return instance.lastCellTypesRequestId
        }

        fun didFinishProgressing(instance: GlobalListViewModel): Boolean {
            return instance.searchTerm.isNullOrEmpty()
        }

        // Each call gets a fresh id; a slower earlier call whose id no longer matches is discarded
        // at delivery.
        val thisRequestId = UUID.randomUUID().toString()

        val groupByConsole = shouldGroupByConsole()

        lastCellTypesRequestId = thisRequestId

        val lastProgressSnapshot = lastProgress

        // With no progress yet, the callback runs synchronously on the caller's thread, reporting
        // empty state.
        if (lastProgressSnapshot == null) {
            showEmptyState = true

            return onReady(listOf(), listOf(), showEmptyState)
        }

        GlobalScope.launch(Dispatchers.IO) {
            var cellTypes = mutableListOf<CellType>()

            // While a scan is still running, a status row naming the app being scanned goes first.
            if (!lastProgressSnapshot.finished) {
                val scanningApp = lastProgressSnapshot.currentlyScanningApp

                if (scanningApp != null) {
                    cellTypes.add(CellType.STATUS(scanningApp.regionalName()))
                }
            }

            // Owned and Wanted show games only when the scan has finished; Search fills in matches
            // as each app completes.
            if (selectedList.intermediateScreenRefresh() || lastProgressSnapshot.finished) {
                val matches = matchesWithHiddenItems(lastProgressSnapshot)

                for (match in matches) {
                    if (groupByConsole) {
                        cellTypes.add(CellType.CONSOLEHEADER(GlobalListConsoleHeaderHolderViewModel(context, match.collectorApp, appIconDatasource)))
                    }

                    val matchTypes = match.cellTypes.mapNotNull { it ->
                        return@mapNotNull when (it) {
                            is CollectionListViewModel.CellType.HEADER -> null
                            is CollectionListViewModel.CellType.GAME -> {
                                CellType.GAME(it.viewModel)
                            }
                            is CollectionListViewModel.CellType.NOGAMESFOUND -> null
                        }
                    }

                    cellTypes.addAll(matchTypes)
                }

                // Flat lists are sorted by sortedName(). Header and status rows get the key "", so
                // they sort before every game.
                if (!groupByConsole && cellTypes.size > 1) {
                    cellTypes.sortBy { cellType ->
                        return@sortBy when (cellType) {
                            is CellType.GAME -> {
                                return@sortBy cellType.viewModel.game.sortedName()
                            }
                            is CellType.CONSOLEHEADER -> ""
                            is CellType.STATUS -> ""
                        }
                    }
                }
            }

            val scrubIndexes = scrubberIndexesFor(cellTypes)

            // A list holding only the status row is not empty, so the empty state stays hidden
            // while scanning.
            showEmptyState = cellTypes.isEmpty()

            // Hops to the main thread and delivers only if this is still the newest request.
            GlobalScope.launch(Dispatchers.Main) {
                if (thisRequestId == lastRequestId(this@GlobalListViewModel)) {
                    onReady(cellTypes, scrubIndexes, showEmptyState)
                }
            }
        }
    }

    /**
     * Grouped lists get one index per console header, labelled with the first three characters of
     * its title. Flat lists get one index per distinct first letter, at the position where that
     * letter first appears.
     */
    internal fun scrubberIndexesFor(cellTypes: List<CellType>): List<PGScrubber.Index> {
        val groupByConsole = shouldGroupByConsole()

        if (groupByConsole) {
            return cellTypes.mapIndexedNotNull { index, cellType ->
                when (cellType) {
                    is CellType.CONSOLEHEADER -> PGScrubber.Index(cellType.viewModel.title.take(3), index)
                    else -> null
                }
            }
        } else {
            var nameScrubIndexes = cellTypes.mapIndexedNotNull { index, cellType ->
                return@mapIndexedNotNull when (cellType) {
                    is CellType.GAME -> {
                        var firstChar = cellType.viewModel.game.name.first().toString().uppercase()
                        // A single digit parses as an Int, so "1942" and "3D Pool" both share the
                        // label "0-9".
                        if (firstChar.toIntOrNull() != null) {
                            firstChar = "0-9"
                        }
                        PGScrubber.Index(firstChar, index)
                    }
                    else -> null
                }
            }

            /* Uniqueify names */
            val trackedNames = mutableSetOf<String>()
            // Set.add returns false for a repeat, so only the first row of each label survives.
            // For ["Alien", "Arkanoid", "Bomberman"] this gives A→0 and B→2.
            nameScrubIndexes = nameScrubIndexes.filter { index ->
                return@filter trackedNames.add(index.name)

            }

            return nameScrubIndexes
        }
    }

    /**
     * A new list type starts with a cleared filter and a forced null-term search, so its full
     * contents load at once.
     */
    fun updateSelectedList(listType: ListType, onUpdate: () -> Unit) {
        selectedList = listType
        filter = CollectionFilter()

        search(null, true, onUpdate)
    }

    fun title(): String {
        return when (selectedList) {
            ListType.Owned -> { context.getString(R.string.collector_collection) }
            ListType.Wanted -> { context.getString(R.string.collector_wanted) }
            ListType.Search -> { context.getString(R.string.searchAllConsoles) }
        }
    }

    /**
     * Clearing the stored term makes the next search() run even if the term is unchanged.
     */
    fun reset() {
        searchTerm = null
    }

    enum class ListType {
        Wanted,
        Owned,
        Search,
        ;

        fun collectionType(): CollectionType {
            return when (this) {
                Owned -> CollectionType.COLLECTION
                Search -> CollectionType.ALLGAMES
                Wanted -> CollectionType.WANTED
            }
        }

        fun groupByConsole(): Boolean {
            return when (this) {
                Owned -> false
                Wanted -> false
                Search -> true
            }
        }

        fun showBottomBar(): Boolean {
            return when (this) {
                Owned -> true
                Wanted -> true
                Search -> true
            }
        }

        /**
         * True only for Search, whose rows are rebuilt from partial progress before the scan ends.
         */
        fun intermediateScreenRefresh(): Boolean {
            return when (this) {
                Owned -> false
                Wanted -> false
                Search -> true
            }
        }

        fun exportable(): Boolean {
            return when (this) {
                Owned -> true
                Wanted -> true
                Search -> false
            }
        }
    }

    /**
     * Matches by reference (===), not equality, and returns the collector app of the first row
     * holding that exact Game instance, or null if no row does.
     */
    private fun collectorApp(game: Game, cellTypes: List<CellType>): CollectorApp? {
        val result: MutableList<CollectorApp> = mutableListOf()

        for (cellType in cellTypes) {
            val app = when (cellType) {
                is CellType.GAME -> {
                    if (cellType.viewModel.game === game) {
                        cellType.viewModel.collectorApp
                    } else {
                        null
                    }
                }
                is CellType.CONSOLEHEADER -> { null }
                is CellType.STATUS -> { null }
            }

            if (app != null) {
                result.add(app)
            }
        }

        return result.firstOrNull()
    }

    /**
     * Returns true when the edited game's membership has changed and the list should be rebuilt.
     * Example: in Wanted, a shown game whose statW turns false gives matchesFilter false and shown
     * true, so it is hidden and true is returned.
     */
    fun shouldRefresh(updatedGame: Game, cellTypes: List<CellType>): Boolean {
        val matchesFilter = when (selectedList) {
            ListType.Owned -> {
                val collectorApp = collectorApp(updatedGame, cellTypes)

                if (collectorApp == null) {
                    false
                } else {
                    // For Owned, ownership is decided by GamePricingViewModel for the app whose
                    // row shows the game; a game not on screen counts as not matching.
                    val model = GamePricingViewModel(updatedGame, collectorApp)

                    model.owned()
                }
            }
            ListType.Wanted -> updatedGame.statW
            ListType.Search -> true
        }
        val isShownInCurrentList = cellTypes.any { cellType ->
            return@any when (cellType) {
                is CellType.GAME -> (cellType.viewModel.game === updatedGame)
                else -> false
            }
        }

        if (matchesFilter == isShownInCurrentList) { return false }

        // A game that matches again but is not shown is un-hidden, so the next cellTypes() call
        // brings it back.
        if (matchesFilter && !isShownInCurrentList) {
            hiddenGames.remove(updatedGame)
        } else if (!matchesFilter && isShownInCurrentList) {
            hiddenGames.add(updatedGame)
        }

        return true
    }

    /**
     * Yields null until a scan has finished, then the visible game rows paired with their
     * collector apps.
     */
    fun currentCollection(onReady: (collection: List<CSVGameExportHandler.GameApp>?) -> Unit) {
        fun localeMutableList(cellTypes: List<CellType>): MutableList<CSVGameExportHandler.GameApp> {
            return cellTypes.mapNotNull { cell ->
                return@mapNotNull when (cell) {
                    is CellType.GAME -> {
                        CSVGameExportHandler.GameApp(cell.viewModel.game, cell.viewModel.collectorApp)
                    }
                    is CellType.CONSOLEHEADER -> null
                    is CellType.STATUS -> null
                }
            }.toMutableList()
        }

        val lastProgress = this.lastProgress

        if (lastProgress == null || !lastProgress.finished) {
           return onReady(null)
        }

        // Goes through cellTypes(), so the filter and hidden games apply. The call also replaces
        // the pending request id, so a display refresh already running will not deliver.
        this.cellTypes { cellTypes, _, _ ->
            onReady(localeMutableList(cellTypes))
        }
    }

    /**
     * Yields null when the scan has not finished or the visible list has no games.
     */
    fun randomGame(onReady: (game: CSVGameExportHandler.GameApp?) -> Unit) {
        currentCollection { collection ->
            onReady(collection?.randomOrNull())
        }
    }

    fun filterActive(): Boolean {
        return filter.isActive()
    }
}
