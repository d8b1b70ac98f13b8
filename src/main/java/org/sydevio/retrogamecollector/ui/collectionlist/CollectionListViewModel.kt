/*
 * Turns one tab's list of games into the rows of a sectioned list or cover grid, plus the labels
 * for a fast scrubber. The constructor filters and sorts the collection once. Then
 * configureIndexes walks the result and emits header, game and trailing no-games cells, recording
 * for each mediaId the row the game landed on. Later changes come either from the UI (search,
 * filter bar, menu toggles), which rebuild everything through reloadData, or from RxBus
 * game-update events. didUpdate turns each of those events into a row add, removal, change or full
 * refresh for the delegate, and willDie ends that bus subscription.
 */
package org.sydevio.retrogamecollector.ui.collectionlist

import android.content.Context
import com.joanzapata.iconify.IconDrawable
import com.joanzapata.iconify.fonts.FontAwesomeIcons
import com.joanzapata.iconify.fonts.MaterialIcons
import io.reactivex.disposables.Disposable
import java.util.Date
import java.util.Locale
import org.sydevio.retrogamecollector.R
import org.sydevio.retrogamecollector.coordinator.ActivityCoordinator
import org.sydevio.retrogamecollector.coordinator.Preferences
import org.sydevio.retrogamecollector.coordinator.SessionManager
import org.sydevio.retrogamecollector.model.CollectionFilter
import org.sydevio.retrogamecollector.model.CollectionType
import org.sydevio.retrogamecollector.model.CollectorApp
import org.sydevio.retrogamecollector.model.CollectorAppSettings.ContentType
import org.sydevio.retrogamecollector.model.Game
import org.sydevio.retrogamecollector.model.GameQuantity
import org.sydevio.retrogamecollector.model.query.MasterListTag
import org.sydevio.retrogamecollector.ui.components.EmptyStateFragment
import org.sydevio.retrogamecollector.ui.components.PGScrubber
import org.sydevio.retrogamecollector.ui.components.PopupMenu
import org.sydevio.retrogamecollector.ui.overview.OverviewWidgetsViewModel
import org.sydevio.retrogamecollector.ui.settings.SettingsCoverActivityViewModel
import org.sydevio.retrogamecollector.util.PGDialog
import org.sydevio.retrogamecollector.util.Utils
import org.sydevio.retrogamecollector.util.calculatedValue
import org.sydevio.retrogamecollector.util.dayValue
import org.sydevio.retrogamecollector.util.monthValue
import org.sydevio.retrogamecollector.util.sortedName
import org.sydevio.retrogamecollector.util.notificationevent.GameUpdateNotificationEvent
import org.sydevio.retrogamecollector.util.notificationevent.RxBus
import unnamed.CollectionListFilterBarViewModel

/**
 * Holds the filtered games, the row list and the mediaId-to-row map as shared mutable state.
 * filteredCollection is re-sorted by the current sortingMode before configureIndexes reads it,
 * because the section logic adds a header the first time a key is seen and so relies on games with
 * equal keys being next to each other.
 */
class CollectionListViewModel(val collection: ArrayList<Game>,
                              private val collectionType: org.sydevio.retrogamecollector.model.CollectionType,
                              internal val context: Context,
                              val filter: CollectionFilter,
                              val visualisation: Visualisation,
                              private val showConsole: Boolean = false,
                              val collectorApp: CollectorApp
) {
    /**
     * Row kinds of the list: HEADER carries a section title, GAME a prepared cell view model, and
     * NOGAMESFOUND is appended as the last row by every branch of configureIndexes.
     */
    sealed class CellType {
        class HEADER(val title: String): CellType()
        class GAME(val viewModel: CollectionListCellViewModel): CellType()
        class NOGAMESFOUND(): CellType()
        /**
         * Maps each kind to its own fixed integer so an adapter can keep one view type per kind;
         * the three ids are distinct.
         */
        fun viewType(): Int {
            return when (this) {
                is GAME -> gameViewId
                is HEADER -> headerViewId
                is NOGAMESFOUND -> noGamesFoundId
            }
        }
        companion object {
            val gameViewId = 0
            val headerViewId = 1
            val noGamesFoundId = 2
        }
    }

    /**
     * How the tab draws its games, as a list or as a grid of covers; the choice is stored per
     * collection type in Preferences.
     */
    enum class Visualisation {
        ListView,
        CoverView;

        /**
         * Cover view always asks for high-resolution covers, while list view follows the
         * palBeforeNtscCovers preference; the result is passed to every cell view model built in
         * configureIndexes and didUpdate.
         */
        fun requiresHighResCovers(): Boolean {
            return when(this) {
                ListView -> {
                    Preferences.palBeforeNtscCovers()
                }
                CoverView -> true
            }
        }

        companion object {
            /**
             * Reads the stored cover-view flag for the given tab; didToggleCoverView flips that
             * same flag and then tells the delegate to switch visualisation.
             */
            fun visualisationFor(collectionType: org.sydevio.retrogamecollector.model.CollectionType): Visualisation {
                val coverViewActive = Preferences.coverViewActive(collectionType)
                return if (coverViewActive) CoverView else ListView
            }
        }
    }

    //region Session
    var delegate: CollectionListViewModelDelegate? = null
    /**
     * Subscription to game-update events made in init; willDie disposes it and clears the
     * reference.
     */
    private var gameUpdateListener: Disposable? = null
    /**
     * The app's regional name followed by a colon.
     */
    val searchConsoleText = "${this.collectorApp.regionalName()}:"
    val emptyStateTitle: String = context.getString(R.string.collection_list_emptyState_title)
    //endregion

    //region Configuration
    private val contentType = collectorApp.settings.prefs_ContentType
    /**
     * Read once at construction; sortedCollection falls back to this whenever no explicit
     * direction is passed.
     */
    private var sortingOrderDescending = Preferences.collectionSortDescending(this.collectionType)
    /**
     * Resolves the stored sort method, downgrading to Name where the stored one cannot build
     * sections: release-date sorting when the app has no release dates, and series sorting when no
     * list tagged SERIES exists. Because it is a val, a changed preference only takes effect in a
     * new view model.
     */
    private val sortingMode: Preferences.CollectionSortMethod = run {
        val storedSortingMode = Preferences.collectionSortMethod(this.collectionType)
        if (storedSortingMode == Preferences.CollectionSortMethod.ReleaseDate && collectorApp.settings.noReleaseDates) {
            return@run Preferences.CollectionSortMethod.Name
        }
        if (storedSortingMode == Preferences.CollectionSortMethod.Series) {
            val collectionManager = SessionManager.collectionManager(collectorApp)
            val lists = collectionManager.lists
            if (!lists.any { it.tag == MasterListTag.SERIES }) {
                return@run Preferences.CollectionSortMethod.Name
            }
        }
        storedSortingMode
    }

    /**
     * Widget mode for the overview header; only the all-games and wanted tabs get one, the
     * collection and remaining tabs get null.
     */
    val widgetsMode: OverviewWidgetsViewModel.Mode?
    val barViewModel: CollectionListFilterBarViewModel?
    lateinit var indexes: List<PGScrubber.Index>
    /**
     * Rows shown by the list in order, so index i here is adapter position i.
     */
    private lateinit var cellTypes: MutableList<CellType>
    /**
     * Maps a game's mediaId to its row in cellTypes; cellPositionFor reads it when an update event
     * arrives.
     */
    private lateinit var gameIndexes: MutableMap<Int, Int>
    /**
     * Games that passed the filter, in current sort order; reassigned on reload, and edited in
     * place by didUpdate before being re-sorted.
     */
    private var filteredCollection: MutableList<Game>
    /**
     * Text and action of an optional extra button; both are set together, and both stay null
     * unless the high-res cover offer applies.
     */
    val genericButtonText: String?
    val genericButtonAction: (() -> Unit)?
    //endregion

    init {
        this.widgetsMode = when (this.collectionType) {
            CollectionType.ALLGAMES -> OverviewWidgetsViewModel.Mode.AllGamesTab
            CollectionType.WANTED -> OverviewWidgetsViewModel.Mode.WantedTab
            CollectionType.COLLECTION -> null
            CollectionType.REMAINING -> null
        }

        // Asks the collection manager whether the consoles, controllers and accessories filter
        // items apply to this app; the bar is created only when needsFilterBar says these flags
        // need one.
        val showConsoles = SessionManager.collectionManager(this.collectorApp).has(Preferences.CollectionBarFilterItem.Consoles)
        val showControllers = SessionManager.collectionManager(this.collectorApp).has(Preferences.CollectionBarFilterItem.Controllers)
        val showAccessories = SessionManager.collectionManager(this.collectorApp).has(Preferences.CollectionBarFilterItem.Accessories)

        this.barViewModel = if (!CollectionListFilterBarViewModel.needsFilterBar(showConsoles, showControllers, showAccessories)) {
            null
        } else {
            // The callback re-filters the tab's games from the collection manager, so toggling a
            // bar item rebuilds the rows without creating a new view model.
            CollectionListFilterBarViewModel(this.context, this.collectionType, showConsoles, showControllers, showAccessories) {
                this.reloadData()
            }
        }

        // Order matters here: barViewModel must already be assigned because gameAvailableInFilter
        // reads its switched-off items, and filteredCollection must be set before configureIndexes
        // reads it. The constructor's collection is used only here; later reloads fetch the tab's
        // games from the collection manager.
        this.filteredCollection = applyFilterTo(this.collection)
        this.configureIndexes()

        // UX
        this.gameUpdateListener = RxBus.listen(GameUpdateNotificationEvent::class.java).subscribe { event ->
            if (event.collectorApp.identifier == this.collectorApp.identifier) {
                this.didUpdate(event.game, event.foundInCollections, event.infoUpdated)
            }
        }

        // The high-resolution cover download offer appears only in cover view, outside a search,
        // for apps without a custom console type, and while the app has no hi-res covers yet.
        val shouldShowCoverImageDownloadOption = (this.visualisation == Visualisation.CoverView) &&
                (this.filter.searchTerm == null) &&
                (this.collectorApp.customConsoleType == null) &&
                !Preferences.hasHiResCovers(this.collectorApp)

        if (shouldShowCoverImageDownloadOption) {
            this.genericButtonText = this.context.getString(R.string.downloadHighResCovers)
            // Shows the request dialog built by the settings cover screen's view model rather than
            // starting a download here.
            this.genericButtonAction = {
                val dialog = SettingsCoverActivityViewModel.highResCoverRequestDialog(this.context, this.collectorApp)
                dialog.show()
            }
        } else {
            this.genericButtonText = null
            this.genericButtonAction = null
        }
    }

    /**
     * Reads the issue number from a magazine name of the form "#<number>:...". The colon must sit
     * at index 2 or later, so at least one character lies between hash and colon. For "#12:
     * Spring" i is 3 and the result is 12; "#x: Spring" fails to parse and gives null, as does any
     * name without a leading hash.
     */
    private fun magazineIdentifier(name: String): Int? {
        val i = name.indexOf(':')
        if (i <= 1 || !name.startsWith("#")) return null
        return try {
            name.substring(1, i).toInt()
        } catch (e: NumberFormatException) {
            null
        }
    }

    /**
     * Detaches the view model: drops the delegate and ends the bus subscription, so later game
     * updates no longer reach didUpdate.
     */
    fun willDie() {
        this.delegate = null
        this.gameUpdateListener?.dispose()
        this.gameUpdateListener = null
    }

    /**
     * Sorts first and then filters; filter keeps relative order, so the result stays sorted.
     */
    private fun applyFilterTo(collection: List<Game>): MutableList<Game> {
        return this.sortedCollection(collection).filter { this.gameAvailableInFilter(it) }.toMutableList()
    }

    /**
     * Decides whether one game belongs in the list. Outside a search, criteria are checked in turn
     * and the first failing one returns false, so a game passes only when none fails.
     */
    private fun gameAvailableInFilter(game: Game): Boolean {
        // A search ignores all other filter criteria
        this.filter.searchTerm?.let { searchTerm ->
            val search = this.filter.searchTerms.map {
                game.name.replace(" ", "").contains(it, true)
            }
            // If any term is missing from the name, the game can still match when the whole search
            // text appears, ignoring case, in its primary or secondary pid.
            if (search.contains(false)) {
                return (game.pid?.contains(searchTerm, true) == true) || (game.pidSecondary?.contains(searchTerm, true) == true)
            }
            return true
        }

        // Duplicates means at least two copies of the game item itself.
        if (this.filter.duplicatesOnly && game.quantity(GameQuantity.Item.Game) < 2) {
            return false
        }

        if (this.filter.forSaleOnly && !game.statS) {
            return false
        }

        if (this.filter.gamesWithoutBoxesOnly && game.hasBox()) {
            return false
        }

        if (this.filter.gamesWithoutManualsOnly && game.hasManual()) {
            return false
        }

        // The box-only filter needs a box and no game, so it takes two checks on the same flag.
        if (this.filter.gamesThatOnlyHaveTheBox && !game.hasBox()) {
            return false
        }

        if (this.filter.gamesThatOnlyHaveTheBox && game.hasGame()) {
            return false
        }

        // Games rated below the minimum are dropped; an equal rating passes.
        this.filter.minimumRarity?.let {
            if (game.rating < it) return false
        }

        this.filter.publisher?.let { publisher ->
            if (game.publisher != publisher) return false
        }

        // listId keeps only games on that list, while inverseListId drops games on its list; both
        // can apply at once.
        this.filter.listId?.let {
            if (!SessionManager.collectionManager(this.collectorApp).gameOnList(game, it)) return false
        }

        this.filter.inverseListId?.let {
            if (SessionManager.collectionManager(this.collectorApp).gameOnList(game, it)) return false
        }

        // Media types the filter bar reports as switched off are excluded; without a bar, no type
        // is excluded.
        val items = this.barViewModel?.itemsWhichAre(false)
        if (items != null && items.contains(game.mediaType)) return false

        return true
    }

    /**
     * Rebuilds indexes, cellTypes and gameIndexes from filteredCollection under the current
     * sorting mode. Each mode walks the games in sorted order, inserts a HEADER row the first time
     * a section key appears, adds one GAME row per game and records its row, and ends with a
     * NOGAMESFOUND row. The three results are built in locals and assigned together at the end.
     */
    private fun configureIndexes() {
        val showValues = Preferences.collectionShowValues(this.collectionType)
        val filteredCollection = this.filteredCollection
        val sortingMode = this.sortingMode

        val indexes = mutableListOf<PGScrubber.Index>()
        val cellTypes = mutableListOf<CellType>()
        val mediaIdIndexPairs = mutableMapOf<Int, Int>()
        // Settings shared by every cell built below, fetched once per rebuild.
        val hasHighResCovers = this.visualisation.requiresHighResCovers()
        val lists = SessionManager.collectionManager(this.collectorApp).lists
        val seriesListExists = lists.any { it.tag == MasterListTag.SERIES }

        when (sortingMode) {
            Preferences.CollectionSortMethod.ReleaseDate -> {
                val games = mutableListOf<Game>()
                for (g in filteredCollection) {
                    // Games whose year comes out as 0 are held back and listed under a "?" section
                    // after all dated games.
                    val year = this.yearFrom(g.releaseDate).toString()
                    if (year.toInt() == 0) {
                        games.add(g)
                    } else {
                        // Add an indexer
                        val shortenedYear = year.takeLast(2)
                        // The scrubber shows only the last two digits while the header shows the
                        // full year: 1995 gives header "1995" and index "95". Sections are keyed
                        // by that short label.
                        if (!indexes.map { it.name }.contains(shortenedYear)) {
                            cellTypes.add(CellType.HEADER(year))
                            // The header was just appended, so the last position is the header's
                            // own row, which is where the scrubber jumps.
                            val index = safeMaxCellTypeIndex(cellTypes)
                            indexes.add(PGScrubber.Index(shortenedYear, index))
                        }
                        val viewModel = CollectionListCellViewModel(this.context, this.collectorApp, g, showValues, false, seriesListExists, this.visualisation, hasHighResCovers, null, this.showConsole)
                        cellTypes.add(CellType.GAME(viewModel))
                        mediaIdIndexPairs[g.mediaId] = cellTypes.size - 1
                    }
                }
                // Add games without release dates on the last page
                if (games.isNotEmpty()) {
                    val year = "?"
                    cellTypes.add(CellType.HEADER(year))
                    val index = safeMaxCellTypeIndex(cellTypes)
                    indexes.add(PGScrubber.Index(year, index))
                    for (g in games) {
                        val viewModel = CollectionListCellViewModel(this.context, this.collectorApp, g, showValues, false, seriesListExists, this.visualisation, hasHighResCovers, null, this.showConsole)
                        cellTypes.add(CellType.GAME(viewModel))
                        mediaIdIndexPairs[g.mediaId] = cellTypes.size - 1
                    }
                }
                cellTypes.add(CellType.NOGAMESFOUND())
            }
            Preferences.CollectionSortMethod.Name -> {
                // Magazines are grouped by the year in their name, while games and cards are
                // grouped by the first letter of their sort name.
                when (this.collectorApp.settings.prefs_ContentType) {
                    ContentType.Game, ContentType.Card -> {
                        for (g in filteredCollection) {
                            val shortenedName = g.sortedName()
                            // The first character of the sort name, upper-cased with the default
                            // locale, picks the section; all digits share one "0-9" section.
                            val characterAsString = shortenedName.uppercase(Locale.getDefault())[0]
                            val character = characterAsString.toString()
                            if (characterAsString.isDigit()) {
                                if (!indexes.map { it.name }.contains("0-9")) {
                                    cellTypes.add(CellType.HEADER("0-9"))
                                    val index = safeMaxCellTypeIndex(cellTypes)
                                    indexes.add(PGScrubber.Index("0-9", index))
                                }
                            } else {
                                if (!indexes.map { it.name }.contains(character)) {
                                    cellTypes.add(CellType.HEADER(character))
                                    val index = safeMaxCellTypeIndex(cellTypes)
                                    indexes.add(PGScrubber.Index(character, index))
                                }
                            }
                            val viewModel = CollectionListCellViewModel(this.context, this.collectorApp, g, showValues, false, seriesListExists, this.visualisation, hasHighResCovers, null, this.showConsole)
                            cellTypes.add(CellType.GAME(viewModel))
                            mediaIdIndexPairs[g.mediaId] = cellTypes.size - 1
                        }
                    }
                    ContentType.Magazine -> {
                        val games = mutableListOf<Game>()
                        for (g in filteredCollection) {
                            // The year comes from the last word of the name (see magazineYear);
                            // magazines without one collect under "?" at the end.
                            val year = this.magazineYear(g.name)?.toString()
                            if (year == null) {
                                games.add(g)
                            } else {
                                // Add an indexer
                                val shortenedYear = year.takeLast(2)
                                if (!indexes.map { it.name }.contains(shortenedYear)) {
                                    cellTypes.add(CellType.HEADER(year))
                                    val index = safeMaxCellTypeIndex(cellTypes)
                                    indexes.add(PGScrubber.Index(shortenedYear, index))
                                }
                                val viewModel = CollectionListCellViewModel(this.context, this.collectorApp, g, showValues, false, seriesListExists, this.visualisation, hasHighResCovers, null, this.showConsole)
                                cellTypes.add(CellType.GAME(viewModel))
                                mediaIdIndexPairs[g.mediaId] = cellTypes.size - 1
                            }
                        }
                        // Add magazines without a year in their name on the last page
                        if (games.isNotEmpty()) {
                            val year = "?"
                            cellTypes.add(CellType.HEADER(year))
                            val index = safeMaxCellTypeIndex(cellTypes)
                            indexes.add(PGScrubber.Index(year, index))
                            for (g in games) {
                                val viewModel = CollectionListCellViewModel(this.context, this.collectorApp, g, showValues, false, seriesListExists, this.visualisation, hasHighResCovers, null, this.showConsole)
                                cellTypes.add(CellType.GAME(viewModel))
                                mediaIdIndexPairs[g.mediaId] = cellTypes.size - 1
                            }
                        }
                    }
                }
                cellTypes.add(CellType.NOGAMESFOUND())
            }
            Preferences.CollectionSortMethod.Rating -> {
                for (g in filteredCollection) {
                    if (!indexes.map { it.name }.contains(g.rating.toString())) {
                        // Taking cellTypes.size before appending gives the same row that
                        // safeMaxCellTypeIndex gives after appending.
                        indexes.add(PGScrubber.Index(g.rating.toString(), cellTypes.size))
                        cellTypes.add(CellType.HEADER(g.rating.toString()))
                    }
                    val viewModel = CollectionListCellViewModel(this.context, this.collectorApp, g, showValues, false, seriesListExists, this.visualisation, hasHighResCovers, null, this.showConsole)
                    cellTypes.add(CellType.GAME(viewModel))
                    mediaIdIndexPairs[g.mediaId] = cellTypes.size - 1
                }
                cellTypes.add(CellType.NOGAMESFOUND())
            }
            Preferences.CollectionSortMethod.UserScore -> {
                for (g in filteredCollection) {
                    // Games without info count as score 0, the same key sortedCollection uses, so
                    // together they form the "0" section.
                    val userScore = g.info?.userScore ?: 0
                    if (!indexes.map { it.name }.contains(userScore.toString())) {
                        indexes.add(PGScrubber.Index(userScore.toString(), cellTypes.size))
                        cellTypes.add(CellType.HEADER(userScore.toString()))
                    }
                    val viewModel = CollectionListCellViewModel(this.context, this.collectorApp, g, showValues, false, seriesListExists, this.visualisation, hasHighResCovers, null, this.showConsole)
                    cellTypes.add(CellType.GAME(viewModel))
                    mediaIdIndexPairs[g.mediaId] = cellTypes.size - 1
                }
                cellTypes.add(CellType.NOGAMESFOUND())
            }
            Preferences.CollectionSortMethod.Publisher -> {
                // One header per publisher name, but the scrubber label is only its first
                // character. Several indexes can therefore share a label: two publishers starting
                // with N both give "N", and an empty publisher gives "".
                val encounteredPublishers = mutableListOf<String>()
                for (g in filteredCollection) {
                    if (!encounteredPublishers.contains(g.publisher)) {
                        encounteredPublishers.add(g.publisher)
                        cellTypes.add(CellType.HEADER(g.publisher))
                        val character = g.publisher.firstOrNull()?.toString() ?: ""
                        val index = safeMaxCellTypeIndex(cellTypes)
                        indexes.add(PGScrubber.Index(character, index))
                    }
                    val viewModel = CollectionListCellViewModel(this.context, this.collectorApp, g, showValues, false, seriesListExists, this.visualisation, hasHighResCovers, null, showConsole)
                    cellTypes.add(CellType.GAME(viewModel))
                    mediaIdIndexPairs[g.mediaId] = cellTypes.size - 1
                }
                cellTypes.add(CellType.NOGAMESFOUND())
            }
            Preferences.CollectionSortMethod.PublisherAmountOfGames -> {
                // Counts games per publisher in the filtered list. distinct keeps first-seen
                // order, which follows the amount order set by sortedCollection.
                val distinctPublishers = filteredCollection.map { it.publisher }.distinct()
                val amounts = distinctPublishers.associateWith { publisher -> filteredCollection.filter { it.publisher == publisher }.size }
                for (publisher in distinctPublishers) {
                    // Headers show the name and the count, e.g. "X (3)".
                    cellTypes.add(CellType.HEADER("$publisher (${amounts[publisher]})"))
                    val amount = amounts[publisher]?.toString() ?: ""
                    // Scrubber labels are counts, and only the first publisher with a given count
                    // gets one. With C(1), A(3), B(3) in ascending order, the labels are "1" at
                    // C's header and "3" at A's header.
                    val filteredIndexes = indexes.filter { it.name == amount }
                    if (filteredIndexes.isEmpty()) {
                        val index = safeMaxCellTypeIndex(cellTypes)
                        indexes.add(PGScrubber.Index(amount, index))
                    }
                    // Each publisher's games are taken by filtering the sorted list, so they stay
                    // in name order inside the section, even where sortedCollection left
                    // publishers with equal counts interleaved.
                    for (g in filteredCollection.filter { it.publisher == publisher }) {
                        val viewModel = CollectionListCellViewModel(this.context, this.collectorApp, g, showValues, false, seriesListExists, this.visualisation, hasHighResCovers, null, showConsole)
                        cellTypes.add(CellType.GAME(viewModel))
                        mediaIdIndexPairs[g.mediaId] = cellTypes.size - 1
                    }
                }
                cellTypes.add(CellType.NOGAMESFOUND())
            }
            Preferences.CollectionSortMethod.CollectionValue -> {
                // Value order has no sections: one fixed header, no scrubber indexes, then every
                // game in value order.
                cellTypes.add(CellType.HEADER("Sorted by value"))
                val cells = mutableListOf<CellType>()
                for (g in filteredCollection) {
                    val viewModel = CollectionListCellViewModel(this.context, this.collectorApp, g, showValues, false, seriesListExists, this.visualisation, hasHighResCovers, null, this.showConsole)
                    cells.add(CellType.GAME(viewModel))
                }
                cellTypes.addAll(cells)
                cellTypes.add(CellType.NOGAMESFOUND())
                // Game cells start after the single header
                for ((i, g) in filteredCollection.withIndex()) {
                    mediaIdIndexPairs[g.mediaId] = i + 1
                }
            }
            Preferences.CollectionSortMethod.Series -> {
                // Series sections take their title from seriesName and, as in the publisher mode,
                // label the scrubber with the title's first character.
                val seriesNames = mutableListOf<String>()
                for (g in filteredCollection) {
                    val seriesName = this.seriesName(g)
                    if (!seriesNames.contains(seriesName)) {
                        seriesNames.add(seriesName)
                        cellTypes.add(CellType.HEADER(seriesName))
                        val character = seriesName.firstOrNull()?.toString() ?: ""
                        val index = safeMaxCellTypeIndex(cellTypes)
                        indexes.add(PGScrubber.Index(character, index))
                    }
                    val viewModel = CollectionListCellViewModel(this.context, this.collectorApp, g, showValues, false, seriesListExists, this.visualisation, hasHighResCovers, null, showConsole)
                    cellTypes.add(CellType.GAME(viewModel))
                    mediaIdIndexPairs[g.mediaId] = cellTypes.size - 1
                }
                cellTypes.add(CellType.NOGAMESFOUND())
            }
        }

        // cellTypes is copied into a fresh list here, so row lists handed out earlier by
        // allCellTypes are not changed by this rebuild.
        this.indexes = indexes.toList()
        this.cellTypes = cellTypes.toMutableList()
        this.gameIndexes = mediaIdIndexPairs
    }

    /**
     * Position of the last row, clamped to 0 for an empty list; callers use it right after
     * appending a header, so it is that header's row.
     */
    private fun safeMaxCellTypeIndex(cellTypes: List<CellType>): Int {
        var unsafeIndex = cellTypes.size - 1
        if (unsafeIndex < 0) unsafeIndex = 0
        return unsafeIndex
    }

    /**
     * Finds the first SERIES-tagged list that contains the game's mediaId and uses its name, or
     * the localised "others" string when none does. The text "PG Series " is then removed and the
     * rest trimmed, so a list named "PG Series Alpha" yields "Alpha".
     */
    private fun seriesName(game: Game): String {
        val collectionManager = SessionManager.collectionManager(this.collectorApp)
        val lists = collectionManager.lists
        val seriesLists = lists.filter { it.tag == MasterListTag.SERIES }
        val list = seriesLists.firstOrNull { it.mediaIds.map { it.mediaId }.contains(game.mediaId) }
        return (list?.name ?: this.context.getString(R.string.others))
            .replace("PG Series ", "")
            .trim()
    }

    /**
     * Row of a game in the current layout as recorded by the last configureIndexes run, or null
     * when it is not listed.
     */
    private fun cellPositionFor(game: Game): Int? {
        return this.gameIndexes[game.mediaId]
    }

    /**
     * Takes the text after the last space and accepts it as a year only strictly between 1900 and
     * 2100. "Issue 7 1995" gives 1995, "Issue 7" gives null because 7 is out of range, and a
     * non-numeric last word gives null through the caught exception.
     */
    private fun magazineYear(name: String): Int? {
        return try {
            val lastToken = name.substringAfterLast(' ')
            lastToken.toInt().takeIf { it > 1900 && it < 2100 }
        } catch (e: NumberFormatException) {
            null
        }
    }

    /**
     * Reads the first four digits of the release date as the year: 19950321 gives 1995, while 0
     * gives 0, which configureIndexes treats as undated.
     */
    private fun yearFrom(releaseDate: Int): Int {
        val dateAsString = releaseDate.toString()
        val yearString = dateAsString.take(4)
        return yearString.toInt()
    }

    /**
     * Sorts by the given mode and direction, falling back to this view model's own settings when
     * either is omitted. Grouped modes (publisher, publisher amount, series) first sort by name
     * ascending and then by the group key. Kotlin's sortedBy and sortedByDescending are stable, so
     * names stay ascending inside each group in either direction.
     */
    private fun sortedCollection(collection: List<Game>, sortingMode: Preferences.CollectionSortMethod? = null, sortingOrderDescending: Boolean? = null): List<Game> {
        val sortingOrderDescending = sortingOrderDescending ?: this.sortingOrderDescending
        val sortingMode = sortingMode ?: this.sortingMode
        return when (sortingMode) {
            Preferences.CollectionSortMethod.ReleaseDate -> {
                if (sortingOrderDescending) {
                    collection.sortedByDescending { it.releaseDate }
                } else {
                    collection.sortedBy { it.releaseDate }
                }
            }
            Preferences.CollectionSortMethod.Name -> {
                when (this.contentType) {
                    ContentType.Game, ContentType.Card -> {
                        if (sortingOrderDescending) {
                            collection.sortedByDescending { it.sortedName() }
                        } else {
                            collection.sortedBy { it.sortedName() }
                        }
                    }
                    ContentType.Magazine -> {
                        if (sortingOrderDescending) {
                            // Magazines sort by the issue number from magazineIdentifier; names
                            // without one sort as 0.
                            collection.sortedByDescending { this.magazineIdentifier(it.name) ?: 0 }
                        } else {
                            collection.sortedBy { this.magazineIdentifier(it.name) ?: 0 }
                        }
                    }
                }
            }
            Preferences.CollectionSortMethod.Rating -> {
                if (sortingOrderDescending) {
                    collection.sortedByDescending { it.rating }
                } else {
                    collection.sortedBy { it.rating }
                }
            }
            Preferences.CollectionSortMethod.UserScore -> {
                if (sortingOrderDescending) {
                    collection.sortedByDescending { it.info?.userScore ?: 0 }
                } else {
                    collection.sortedBy { it.info?.userScore ?: 0 }
                }
            }
            Preferences.CollectionSortMethod.Publisher -> {
                val alphabetized = this.sortedCollection(collection, Preferences.CollectionSortMethod.Name, false)
                if (sortingOrderDescending) {
                    alphabetized.sortedByDescending { it.publisher }
                } else {
                    alphabetized.sortedBy { it.publisher }
                }
            }
            Preferences.CollectionSortMethod.PublisherAmountOfGames -> {
                val alphabetized = this.sortedCollection(collection, Preferences.CollectionSortMethod.Name, false)
                val distinctPublishers = alphabetized.map { it.publisher }.distinct()
                // Each game is keyed by how many listed games share its publisher. Publishers with
                // equal counts can end up interleaved here, and configureIndexes regroups them.
                val amounts = distinctPublishers.associateWith { publisher -> alphabetized.filter { it.publisher == publisher }.size }
                if (sortingOrderDescending) {
                    alphabetized.sortedByDescending { amounts[it.publisher]}
                } else {
                    alphabetized.sortedBy { amounts[it.publisher] }
                }
            }
            Preferences.CollectionSortMethod.CollectionValue -> {
                if (sortingOrderDescending) {
                    // The value comes from calculatedValue for this app.
                    collection.sortedByDescending { game ->
                        this.valueFor(game)
                    }
                } else {
                    collection.sortedBy { game ->
                        this.valueFor(game)
                    }
                }
            }
            Preferences.CollectionSortMethod.Series -> {
                val alphabetized = this.sortedCollection(collection, Preferences.CollectionSortMethod.Name, false)
                if (sortingOrderDescending) {
                    alphabetized.sortedByDescending { game ->
                        this.seriesName(game)
                    }
                } else {
                    alphabetized.sortedBy { game ->
                        this.seriesName(game)
                    }
                }
            }
        }
    }

    private fun valueFor(game: Game): Double {
        return calculatedValue(game, this.collectorApp)
    }

    /**
     * Fixed English tab names that emptyStateSubTitle formats into the subtitle string.
     */
    private fun tabName(): String {
        return when (this.collectionType) {
            CollectionType.ALLGAMES -> "all games"
            CollectionType.WANTED -> "wanted"
            CollectionType.COLLECTION -> "collection"
            CollectionType.REMAINING -> "remaining"
        }
    }

    //region Data
    fun cellTypeAt(index: Int): CellType {
        // Row at an adapter position; like any list access, it throws for positions outside 0
        // until numberOfRows().
        return this.cellTypes[index]
    }

    /**
     * Headers and the no-games row report a span of 3 and games report 1, so section rows can span
     * wider than single game cells.
     */
    fun spanSizeAt(index: Int): Int {
        return when (this.cellTypes[index]) {
            is CellType.GAME -> 1
            is CellType.HEADER -> 3
            is CellType.NOGAMESFOUND -> 3
        }
    }

    /**
     * With no games listed, the empty state shows when there is no filter bar, or when the bar
     * reports any items for true.
     */
    fun shouldShowEmptyState(): Boolean {
        if (this.filteredCollection.isEmpty()) {
            val items = this.barViewModel?.itemsWhichAre(true) ?: return true
            return items.isNotEmpty()
        }
        return false
    }

    /**
     * Custom-console apps get one of two fixed messages, chosen by whether their console type has
     * a search type; all other apps get the generic subtitle formatted with tabName.
     */
    fun emptyStateSubTitle(): String {
        if (collectorApp.customConsoleType != null) {
            return if (collectorApp.customConsoleType?.searchType() == null) {
                context.getString(R.string.searchNoGamesFound)
            } else {
                context.getString(R.string.customCollectionEmptyState)
            }
        }
        val unformattedSubTitle = context.getString(R.string.collection_list_emptyState_subtitle)
        return String.format(unformattedSubTitle, this.tabName())
    }

    /**
     * ALLGAMES and COLLECTION share the same icon.
     */
    fun emptyStateIconResource(): Int {
        return when (this.collectionType) {
            CollectionType.ALLGAMES -> R.drawable.ic_collection
            CollectionType.WANTED -> R.drawable.ic_wanted
            CollectionType.COLLECTION -> R.drawable.ic_collection
            CollectionType.REMAINING -> R.drawable.ic_remaining
        }
    }

    /**
     * Quick start is offered only when auctions are supported, the app has no custom console type,
     * and the tab is wanted or collection.
     */
    private fun showQuickStart(): Boolean {
        return Utils.auctionsSupported() &&
                (this.collectorApp.customConsoleType == null) &&
                (this.collectionType == CollectionType.WANTED || this.collectionType == CollectionType.COLLECTION)
    }

    /**
     * Empty-state buttons: custom-console apps get an add-custom-game button, plus an
     * online-lookup button when a search type exists. Other apps get a single quick-start button
     * if showQuickStart allows it, and none otherwise.
     */
    fun buttons(): List<EmptyStateFragment.Button> {
        if (this.collectorApp.customConsoleType != null) {
            val searchType = this.collectorApp.customConsoleType?.searchType()
            val buttonTitle = context.getString(R.string.addCustomGame)
            val buttons = mutableListOf(EmptyStateFragment.Button(buttonTitle) {
                ActivityCoordinator.openAddCustomGame(this.context, null, this.collectorApp)
            })
            if (searchType != null) {
                val secondButtonTitle = context.getString(R.string.onlineLookup)
                buttons.add(EmptyStateFragment.Button(secondButtonTitle) {
                    ActivityCoordinator.openLookup(this.context, this.collectorApp)
                })
            }
            return buttons
        } else if (this.showQuickStart()) {
            val buttonTitle = context.getString(R.string.quickStart)
            return listOf(EmptyStateFragment.Button(buttonTitle) {
                ActivityCoordinator.openQuickStart(this.collectorApp, this.context)
            })
        } else {
            return emptyList()
        }
    }

    /**
     * Counts every row, including headers and the trailing no-games row, so it is at least 1 after
     * any rebuild.
     */
    fun numberOfRows(): Int {
        return this.cellTypes.size
    }

    /**
     * Number of listed games as text, blank while the empty state shows.
     */
    fun backgroundText(): String {
        if (this.shouldShowEmptyState()) return ""
        return this.filteredCollection.size.toString()
    }

    /**
     * Uses the same active-filter flag that marks the filter item as selected in popupItems.
     */
    fun shouldShowAlternativeHeader(): Boolean {
        return this.filter.isActive()
    }

    fun letItSnow(): Boolean {
        val date = Date()
        if (date.monthValue() == 11 && listOf(25, 26).contains(dayValue(date))) {
            return true
        }
        return false
    }

    /**
     * Applies one game update to the current rows and tells the delegate the smallest change it
     * can. A game belongs here when this tab's type is in foundInCollections and it passes the
     * filter without being vaporized. Depending on whether it is already listed, this leads to a
     * removal, an insertion or a cell refresh, and any change in the number of scrubber indexes
     * forces a full refresh.
     */
    private fun didUpdate(game: Game, foundInCollections: ArrayList<CollectionType>, infoUpdated: Boolean) {
        var isAvailableInFilter = false
        var requiresFullRefresh = false
        var requiredRowRemoval: Int? = null
        var requiredRowAdd: Int? = null
        var requiredRowModification: Int? = null
        // Both contains here and remove below rely on Game equality.
        val isContained = this.filteredCollection.contains(game)
        if (this.gameAvailableInFilter(game) && !game.vaporize) isAvailableInFilter = true
        // Determine what to update
        if (isContained && (!foundInCollections.contains(this.collectionType) || !isAvailableInFilter)) {
            // The removed row is read before the rebuild, so it is the game's old position; for an
            // add, the row is read after the rebuild, so it is the new position.
            requiredRowRemoval = this.cellPositionFor(game)
            val indexesBefore = this.indexes.size
            this.filteredCollection.remove(game)
            this.filteredCollection = this.sortedCollection(this.filteredCollection).toMutableList()
            this.configureIndexes()
            // A section that appears or vanishes changes the index count. For example, removing
            // the only game under "95" drops that index, and a single-row removal would leave its
            // header behind, so the whole list is refreshed.
            if (this.indexes.size != indexesBefore) requiresFullRefresh = true
        } else if (!isContained && foundInCollections.contains(this.collectionType) && isAvailableInFilter) {
            val indexesBefore = this.indexes.size
            this.filteredCollection.add(game)
            this.filteredCollection = this.sortedCollection(this.filteredCollection).toMutableList()
            this.configureIndexes()
            requiredRowAdd = this.cellPositionFor(game)
            if (this.indexes.size != indexesBefore) requiresFullRefresh = true
        } else if (isContained && foundInCollections.contains(this.collectionType) && isAvailableInFilter) {
            // Already listed and still belonging here: only its cell view model is rebuilt, in
            // place at the same row, and the order is not recomputed.
            requiredRowModification = this.cellPositionFor(game)
            requiredRowModification?.let {
                val showValues = Preferences.collectionShowValues(this.collectionType)
                val hasHighResCovers = this.visualisation.requiresHighResCovers()
                val collectionManager = SessionManager.collectionManager(this.collectorApp)
                val lists = collectionManager.lists
                val seriesListExists = lists.any { it.tag == MasterListTag.SERIES }
                val viewModel = CollectionListCellViewModel(this.context, this.collectorApp, game, showValues, false, seriesListExists, this.visualisation, hasHighResCovers, null, showConsole)
                this.cellTypes[it] = CellType.GAME(viewModel)
            }
        }

        // Only user-score order depends on info, so an info update re-sorts, rebuilds and always
        // asks for a full refresh, overriding any row-level change above.
        if (infoUpdated && this.sortingMode == Preferences.CollectionSortMethod.UserScore) {
            this.filteredCollection = this.sortedCollection(this.filteredCollection).toMutableList()
            this.configureIndexes()
            requiresFullRefresh = true
        }

        // Notify the delegate
        if (requiresFullRefresh) {
            delegate?.didRequestRefresh()
        } else if (requiredRowAdd != null || requiredRowModification != null || requiredRowRemoval != null) {
            // At most one of the three positions is set by the branches above; when none is set,
            // the delegate is not called.
            delegate?.didUpdateCollection(requiredRowAdd, requiredRowRemoval, requiredRowModification)
        }
    }

    /**
     * Builds the overflow menu. It always holds sorting, export, filter, show-values and
     * cover-view items, then find-auctions when supported, a random-game item and, for the wanted
     * tab, a "more" item. The selected flag marks an active filter, shown values and an active
     * cover view; the two toggles act on this view model, while the other actions go to the given
     * callbacks.
     */
    fun popupItems(onSort: () -> Unit,
                   onExport: () -> Unit,
                   onFilter: () -> Unit,
                   onRequestOpenGame: (Game) -> Unit,
                   onShowDialog: (PGDialog) -> Unit,
                   onFindAuctions: (list: Map<String, List<Game>>) -> Unit,
    ): List<PopupMenu.PopupItem> {
        val sortItem = PopupMenu.PopupItem(0, IconDrawable(this.context, MaterialIcons.md_sort), this.context.getString(R.string.sorting), false, onSort)
        val exportItem = PopupMenu.PopupItem(0, IconDrawable(this.context, FontAwesomeIcons.fa_share_square_o), this.context.getString(R.string.export), false, onExport)
        val filterSelected = this.filter.isActive()
        val filterItem = PopupMenu.PopupItem(0, IconDrawable(this.context, FontAwesomeIcons.fa_filter), this.context.getString(R.string.filter), filterSelected, onFilter)
        val showValues = Preferences.collectionShowValues(this.collectionType)
        val showValuesLocalisedText = if (showValues) this.context.getString(R.string.hideValues) else this.context.getString(R.string.showValues)
        // Toggling values rewrites the preference and rebuilds every row, because each cell view
        // model is built with showValues.
        val showValuesItem = PopupMenu.PopupItem(0, IconDrawable(this.context, FontAwesomeIcons.fa_percent), showValuesLocalisedText, showValues) { this.didToggleShowValues() }
        val coverViewActive = Preferences.coverViewActive(this.collectionType)
        val toggleCoverViewLocalisedText = if (coverViewActive) this.context.getString(R.string.listView) else this.context.getString(R.string.coverView)
        val toggleCoverViewItem = PopupMenu.PopupItem(0, IconDrawable(this.context, FontAwesomeIcons.fa_picture_o), toggleCoverViewLocalisedText, coverViewActive) { this.didToggleCoverView() }
        val items = mutableListOf(sortItem, exportItem, filterItem, showValuesItem, toggleCoverViewItem)

        if (Utils.auctionsSupported()) {
            val findAuctionsItem = PopupMenu.PopupItem(0, IconDrawable(this.context, FontAwesomeIcons.fa_search), this.context.getString(R.string.findAuctions), false) {
                // Nothing happens while the list is empty, since auctionList returns null then.
                this.auctionList()?.let { onFindAuctions(it) }
            }
            items.add(findAuctionsItem)
        }

        val drawable = IconDrawable(this.context, MaterialIcons.md_local_pizza)
        val string = this.context.getString(R.string.randomGame)
        val randomGameItem = PopupMenu.PopupItem(0, drawable, string, false) {
            // Nothing happens while the list is empty, since randomGame returns null then.
            this.randomGame()?.let { onRequestOpenGame(it) }
        }
        items.add(randomGameItem)

        if (this.collectionType == CollectionType.WANTED) {
            val drawable = IconDrawable(this.context, FontAwesomeIcons.fa_ellipsis_h)
            val string = this.context.getString(R.string.collector_more)
            val moreMenuItem = PopupMenu.PopupItem(0, drawable, string, false) {
                // The dialog has a single entry, and the chosen index is ignored: picking it asks
                // the collection manager to remove every owned game from the wanted list.
                val dialog = PGDialog.list(this.context, this.context.getString(R.string.collector_more), "", listOf(this.context.getString(R.string.removeAllGamesOwned)), false, false) { _ ->
                    SessionManager.collectionManager(this.collectorApp).removeAllOwnedGamesFromWantedList()
                }
                onShowDialog(dialog)
            }
            items.add(moreMenuItem)
        }

        return items
    }

    /**
     * One-entry map from the app's search name to a copy of the listed games in list order; null
     * when nothing is listed.
     */
    internal fun auctionList(): Map<String, List<Game>>? {
        if (this.filteredCollection.isEmpty()) return null
        return mapOf(this.collectorApp.searchName() to this.filteredCollection.toList())
    }

    /**
     * Random pick among the listed games, null when none are listed.
     */
    internal fun randomGame(): Game? {
        if (this.filteredCollection.isEmpty()) return null
        return this.filteredCollection.random()
    }

    private fun didToggleShowValues() {
        val showValues = Preferences.collectionShowValues(this.collectionType)
        Preferences.setCollectionShowValues(this.collectionType, !showValues)
        this.reloadData()
    }

    /**
     * Full rebuild: fetches the tab's games afresh from the collection manager, filters and sorts
     * them, rebuilds rows and indexes, then asks the delegate to redraw everything.
     */
    private fun reloadData() {
        this.filteredCollection = this.applyFilterTo(SessionManager.collectionManager(this.collectorApp).collection(this.collectionType))
        this.configureIndexes()
        this.delegate?.didRequestRefresh()
    }

    /**
     * Only the preference changes here and no rows are rebuilt. Since visualisation is a
     * constructor val, this view model keeps its old mode, and the switch is left to the
     * delegate's didToggleVisualisation.
     */
    private fun didToggleCoverView() {
        val coverViewActive = Preferences.coverViewActive(this.collectionType)
        Preferences.setCoverViewActive(this.collectionType, !coverViewActive)
        this.delegate?.didToggleVisualisation()
    }

    /**
     * Writes the search into the shared filter object, so any other holder of it sees the change,
     * then rebuilds. Nothing happens without an active session, and blank or null text clears the
     * search. Otherwise the trimmed text is split on single spaces, so "super  mario" gives an
     * empty middle term, which matches every name.
     */
    fun didRequestSearch(text: String?) {
        val searchText = text?.trim()

        if (!SessionManager.sessionActive()) return

        if (searchText == null || searchText.isBlank()) {
            this.filter.searchTerm = null
            this.filter.searchTerms = emptyList()
        } else {
            this.filter.searchTerm = searchText
            this.filter.searchTerms = searchText.split(" ").toList()
        }

        this.reloadData()
    }

    /**
     * Rows reduced to game cells only, dropping headers and the no-games row, in list order.
     */
    fun gameOnlyCellTypes(): List<CellType> {
        return this.cellTypes.mapNotNull {
            if (it is CellType.GAME) {
                it
            } else {
                null
            }
        }
    }

    /**
     * Returns the live row list rather than a copy: in-place row changes from didUpdate show
     * through it, while a rebuild replaces it.
     */
    fun allCellTypes(): List<CellType> {
        return this.cellTypes
    }
    //endregion
}
