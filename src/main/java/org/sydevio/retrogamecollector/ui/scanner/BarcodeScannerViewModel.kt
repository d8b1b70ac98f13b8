/*
 * Drives a barcode-scanning screen by looking up each new barcode through BarcodeDatasource and
 * rebuilding a flat list of display cells from the results. A lookup reports back asynchronously
 * in one of three ways: an exact game, a fuzzy name search over the whole collection, or a
 * failure. Each outcome is stored in matches and triggers generateResults, which rebuilds cells
 * and calls onRefreshRequired so the view can re-read cellTypeAt and numberOfRows. Quick-add
 * toggles set cart, manual or box quantities on every matched game at once. willDie must be called
 * to release the event-bus subscription started at construction.
 */
package org.sydevio.retrogamecollector.ui.scanner

import android.content.Context

import com.joanzapata.iconify.IconDrawable
import com.joanzapata.iconify.fonts.FontAwesomeIcons

import io.reactivex.disposables.Disposable

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import org.sydevio.retrogamecollector.R
import org.sydevio.retrogamecollector.coordinator.Preferences
import org.sydevio.retrogamecollector.coordinator.SessionManager
import org.sydevio.retrogamecollector.model.CollectionType
import org.sydevio.retrogamecollector.model.CollectorApp
import org.sydevio.retrogamecollector.model.Game
import org.sydevio.retrogamecollector.model.GameQuantity
import org.sydevio.retrogamecollector.model.GameRegion
import org.sydevio.retrogamecollector.ui.collectionlist.CollectionListCellViewModel
import org.sydevio.retrogamecollector.ui.collectionlist.CollectionListViewModel
import org.sydevio.retrogamecollector.util.PGDialog
import org.sydevio.retrogamecollector.util.PGTogglePopup
import org.sydevio.retrogamecollector.util.formatted
import org.sydevio.retrogamecollector.util.fuzzymatch.FuzzyMatch
import org.sydevio.retrogamecollector.util.notificationevent.GameUpdateNotificationEvent
import org.sydevio.retrogamecollector.util.notificationevent.RxBus
import org.sydevio.retrogamecollector.viewmodel.GameStateCheckListViewModel

class BarcodeScannerViewModel(
    val context: Context,
    val collectorApp: CollectorApp,
    val onReady: (Boolean) -> Unit,
    val onRefreshRequired: () -> Unit,
    val onShouldShowMessage: (String?, Boolean, Boolean) -> Unit,
    onCloseRequested: () -> Unit,
) {
    /**
     * Oldest scan first, and without duplicates, because didScan returns early for a barcode
     * already in the list.
     */
    private var scannedBarcodes: MutableList<String> = mutableListOf()
    /**
     * Keyed by barcode; a scanned barcode with no entry yet is still being looked up and is
     * rendered as Searching.
     */
    private var matches: MutableMap<String, BarcodeMatch> = mutableMapOf()

    private var cells: List<CellType> = listOf()
    var showEmptyState: Boolean = true

    /**
     * Collection that fuzzy matching searches and that supplies the prototype game for the toggle
     * list.
     */
    internal val allGames = SessionManager.collectionManager(collectorApp).collection(CollectionType.ALLGAMES)

    val title = context.getString(R.string.barcodeScanner)
    val description = context.getString(R.string.barcodeScannerDescription)
    val icon = IconDrawable(context, FontAwesomeIcons.fa_barcode).colorRes(R.color.clouds).actionBarSize()
    val emptyStateTitle = context.getString(R.string.nothingScanned)
    val emptyStateDescription = context.getString(R.string.nothingScannedDescription)
    /**
     * Built eagerly; choosing yes invokes onCloseRequested.
     */
    val closeWarning = PGDialog.yesno(context, context.getString(R.string.barcodeScanner), context.getString(R.string.scanConfirmClose), false) { onCloseRequested() }

    private var gameUpdateListener: Disposable? = null

    init {
        // Only refreshes for update events from the same collector app identifier; the
        // subscription lives until willDie disposes it.
        this.gameUpdateListener = RxBus.listen(GameUpdateNotificationEvent::class.java).subscribe {
            if(it.collectorApp.identifier == this.collectorApp.identifier) {
                this.onRefreshRequired()
            }
        }
    }

    /**
     * Assigned in the second init block; Kotlin runs initializers and init blocks in declaration
     * order, so it is unset while the first init block runs.
     */
    private val barcodeDatasource: BarcodeDatasource

    enum class StatusType {
        Searching,
        NoMatchesFound;

        /**
         * Returns fixed English text and does not use the context.
         */
        fun title(context: Context) = when(this) {
            Searching -> "Searching..."
            NoMatchesFound -> "No matches found"
        }

        fun hasSpinner() = when(this) {
            Searching -> true
            NoMatchesFound -> false
        }
    }

    sealed class CellType {
        companion object {
            /**
             * Adapter view types; viewType maps each cell subclass to one of these.
             */
            const val HeaderViewType = 0
            const val GameViewType = 1
            const val StatusViewType = 2
        }

        class Header(val title: String, val barcode: String): CellType()
        class Status(val statusType: StatusType): CellType()
        class Game(val viewModel: CollectionListCellViewModel): CellType()

        fun viewType() = when(this) {
            is Header -> HeaderViewType
            is Game -> GameViewType
            is Status -> StatusViewType
        }
    }

    /**
     * games is mutable so didRequestDelete can shrink it; a failed lookup is stored as exactMatch
     * true with failed true and no games.
     */
    data class BarcodeMatch(var games: List<Game>, val exactMatch: Boolean, val failed: Boolean)

    init {
        /**
         * The loading message stays until the datasource's readiness callback replaces or clears
         * it.
         */
        onShouldShowMessage(context.getString(R.string.loadingData), false, true)
        barcodeDatasource = BarcodeDatasource(
            { success ->
                onReady(success)
                // On success the message is cleared by passing null.
                if(!success) {
                    onShouldShowMessage(context.getString(R.string.serviceRetrievalError), false, true)
                } else {
                    onShouldShowMessage(null, false, false)
                }
            },
            allGames, collectorApp)
    }

    fun willDie() {
        this.gameUpdateListener?.dispose()
        this.gameUpdateListener = null
    }

    fun didScan(barcode: String) {
        // A re-read of the most recent barcode is ignored silently; an older duplicate shows the
        // already-scanned message, and neither starts a new lookup.
        if(barcode in scannedBarcodes) {
            if(scannedBarcodes.lastOrNull() != barcode) {
                onShouldShowMessage(context.getString(R.string.alreadyScanned), false, false)
            }
            return
        } else {
            onShouldShowMessage(formatted(context.getString(R.string.scannedBarcode), barcode), true, false)
        }

        scannedBarcodes.add(barcode)

        if(matches[barcode] == null) {
            // Callbacks in order: exact game found, fallback with a search name, and lookup
            // failure.
            barcodeDatasource.lookup(barcode, { game ->
                addMatch(barcode, game)
            }, { renamedBarcode ->
                // Fall back to fuzzy name matching against the whole collection
                GlobalScope.launch(Dispatchers.IO) {
                    // Runs off the main thread: ranks the whole collection by Damerau-Levenshtein
                    // distance, keeps the three closest and drops any at distance 12 or more. For
                    // example, distances 0, 5 and 14 leave two games.
                    val games = allGames.sortedBy { FuzzyMatch.damerauLevenshtein(renamedBarcode, it.name) }.take(3).filter { FuzzyMatch.damerauLevenshtein(renamedBarcode, it.name) < 12 }
                    val closestGame = games.firstOrNull()
                    // Back on the main thread before mutating matches. A closest distance of 0
                    // counts as exact; otherwise the survivors, possibly none, become possible
                    // matches.
                    GlobalScope.launch(Dispatchers.Main) {
                        if(closestGame != null && FuzzyMatch.damerauLevenshtein(renamedBarcode, closestGame.name) == 0) {
                            addMatch(barcode, closestGame)
                        } else {
                            addPossibleMatches(barcode, games)
                        }
                    }
                }
            }, {
                addFailedMatch(barcode)
            })
        }

        // Shows the new barcode with a Searching row right away, before any callback arrives.
        generateResults()
    }

    private fun addMatch(barcode: String, game: Game) {
        matches[barcode] = BarcodeMatch(listOf(game), true, false)
        generateResults()
    }

    private fun addPossibleMatches(barcode: String, games: List<Game>) {
        matches[barcode] = BarcodeMatch(games, false, false)
        generateResults()
    }

    private fun addFailedMatch(barcode: String) {
        matches[barcode] = BarcodeMatch(listOf(), true, true)
        generateResults()
    }

    private fun generateResults() {
        val newCells = mutableListOf<CellType>()
        // Reversed so the newest scan is shown on top.
        for(scannedBarcode in scannedBarcodes.reversed()) {
            val match = matches[scannedBarcode]
            if(match != null) {
                // Only non-exact matches that still have games get the possible-matches suffix;
                // failed, exact and emptied matches get a plain header.
                if(!match.exactMatch && match.games.isNotEmpty()) {
                    val header = scannedBarcode + ": (" + context.getString(R.string.possibleMatches) + ")"
                    newCells.add(CellType.Header(header, scannedBarcode))
                } else {
                    val header = scannedBarcode + ":"
                    newCells.add(CellType.Header(header, scannedBarcode))
                }
                // Reached for failed lookups, for fuzzy searches that found nothing, and once
                // every possible match has been deleted.
                if(match.games.isEmpty()) {
                    newCells.add(CellType.Status(StatusType.NoMatchesFound))
                } else {
                    for(game in match.games) {
                        // showDelete is offered only on possible matches. tag carries the barcode
                        // so didRequestDelete can find the owning match.
                        newCells.add(CellType.Game(
                            CollectionListCellViewModel(
                            context,
                            collectorApp,
                            game,
                            showPricing = false,
                            showDelete = !match.exactMatch,
                            showSeries = false,
                            visualisation = CollectionListViewModel.Visualisation.ListView,
                            requiresHighResCover = false,
                            tag = scannedBarcode)
                        ))
                    }
                }
            } else {
                // No stored result yet, so the lookup is still pending.
                newCells.add(CellType.Header(scannedBarcode + ":", scannedBarcode))
                newCells.add(CellType.Status(StatusType.Searching))
            }
        }

        cells = newCells
        showEmptyState = cells.isEmpty()

        onRefreshRequired()
    }

    fun cellTypeAt(position: Int) = cells[position]

    fun numberOfRows() = cells.size

    fun didRequestDelete(game: Game, tag: String?) {
        // Does nothing when tag is null or the barcode has no stored match.
        if(tag != null && matches[tag] != null) {
            // Removes every game sharing the deleted game's mediaId from that barcode's match
            // only.
            matches[tag]?.games = matches[tag]?.games?.filter { it.mediaId != game.mediaId } ?: listOf()
            generateResults()
        }
    }

    fun togglePopupEntries(): List<PGTogglePopup.Toggle> {
        // Any game works as a prototype for building the check-list items; an empty collection
        // yields no toggles.
        val prototype = allGames.firstOrNull() ?: return listOf()

        val toggles = mutableListOf<PGTogglePopup.Toggle>()
        val checklistManager = GameStateCheckListViewModel(context, prototype, collectorApp)
        val enabledFor = Preferences.quickAddToggleIdentifiers() ?: listOf()

        for(item in checklistManager.checkListItems) {
            val type = item.identifier as GameStateCheckListViewModel.CellType
            // Check-list items without an identifier from identifierFor are skipped, so only Cart,
            // Manual and Box become toggles.
            val id = identifierFor(type) ?: continue

            // A toggle starts active when its id is among the stored quick-add identifiers.
            val toggle = PGTogglePopup.Toggle(item.title ?: "", id in enabledFor, false, id)
            toggles.add(toggle)
        }

        return toggles
    }

    /**
     * These ids link toggles back to check-list types; didAddToggles reverses this mapping.
     */
    private fun identifierFor(checkListType: GameStateCheckListViewModel.CellType): Int? = when(checkListType) {
        GameStateCheckListViewModel.CellType.Cart -> 0
        GameStateCheckListViewModel.CellType.Manual -> 1
        GameStateCheckListViewModel.CellType.Box -> 2
        else -> null
    }

    fun didAddToggles(toggles: List<PGTogglePopup.Toggle>) {
        // This applies to every game in every listed barcode's match, including possible matches
        // the user has not deleted.
        for(game in matches.filterKeys { it in scannedBarcodes }.values.map { it.games }.flatten()) {
            for(toggle in toggles) {
                // Reverse lookup: the check-list type whose identifierFor equals this toggle's id.
                val checkListType = GameStateCheckListViewModel.CellType.values().find { identifierFor(it) == toggle.identifier }

                // Inactive toggles leave quantities untouched, so inside this branch the quantity
                // set is always 1.
                if(toggle.active && checkListType != null) {
                    when(checkListType) {
                        GameStateCheckListViewModel.CellType.Cart -> game.setQuantity(GameRegion.Default, GameQuantity.Item.Game, if(toggle.active) 1 else 0)
                        GameStateCheckListViewModel.CellType.Manual -> game.setQuantity(GameRegion.Default, GameQuantity.Item.Manual, if(toggle.active) 1 else 0)
                        GameStateCheckListViewModel.CellType.Box -> game.setQuantity(GameRegion.Default, GameQuantity.Item.Box, if(toggle.active) 1 else 0)
                        else -> {}
                    }
                }

                // Clears Sealed whenever the game lacks any of game, manual or box; the check is
                // repeated after each toggle.
                if(game.has(GameRegion.Default, GameQuantity.Item.Sealed) && !(game.hasGame() && game.hasManual() && game.hasBox())) {
                    game.setQuantity(GameRegion.Default, GameQuantity.Item.Sealed, 0)
                }
            }

            // Sends one state-change notification per game, after all toggles are applied.
            game.notifyGameStateChange(true)
        }
    }

    fun showCloseWarning(): Boolean {
        // Pending lookups and matches with no games do not count, so the warning is only needed
        // once some listed barcode has a game.
        return matches.filterKeys { it in scannedBarcodes }.values.any { it.games.isNotEmpty() }
    }

    fun remove(barcode: String) {
        // Dropping the stored match as well means a later scan of the same code starts a fresh
        // lookup.
        scannedBarcodes.removeAll { it == barcode }
        matches.remove(barcode)

        generateResults()
    }
}
