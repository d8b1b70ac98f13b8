/*
 * Turns one Game into what a collection list cell shows: subtitle, info text, stamp chips,
 * owned-item icons and a cover image. It also backs a swipe menu and a quick-add popup that edit
 * the game's quantities. updateValues builds the price and stamp data on an IO coroutine, writes
 * it into the mutable fields, and then posts onCompletion to the main looper, so the cell should
 * read subtitle, infoText and stamps from that callback. Swipe changes to game, manual and box
 * collect in a SwipeState and are written to the game only when the menu closes through
 * didToggleSwipeMenu(false), while the wanted flag is written at once. The quick-add popup maps
 * the cart, manual and box check-list cells to the integers 0, 1 and 2, and keeps the active ones
 * in Preferences.
 */
package org.sydevio.retrogamecollector.ui.collectionlist

import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import com.joanzapata.iconify.fonts.FontAwesomeIcons
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.sydevio.retrogamecollector.R
import org.sydevio.retrogamecollector.coordinator.Preferences
import org.sydevio.retrogamecollector.coordinator.SessionManager
import org.sydevio.retrogamecollector.datasource.CoversDatasource
import org.sydevio.retrogamecollector.datasource.FileManager
import org.sydevio.retrogamecollector.datasource.indicativeColor
import org.sydevio.retrogamecollector.model.CollectorApp
import org.sydevio.retrogamecollector.model.CollectorAppSettings
import org.sydevio.retrogamecollector.model.Game
import org.sydevio.retrogamecollector.model.GameMediaType
import org.sydevio.retrogamecollector.model.GameQuantity
import org.sydevio.retrogamecollector.model.GameRegion
import org.sydevio.retrogamecollector.model.isComplex
import org.sydevio.retrogamecollector.model.mediaType
import org.sydevio.retrogamecollector.model.quantity
import org.sydevio.retrogamecollector.model.query.MasterListTag
import org.sydevio.retrogamecollector.ui.components.RoundedIconTextStamp
import org.sydevio.retrogamecollector.util.PGTogglePopup
import org.sydevio.retrogamecollector.util.calculatedValue
import org.sydevio.retrogamecollector.viewmodel.GameStateCheckListViewModel
import org.sydevio.retrogamecollector.viewmodel.ValueModel

/**
 * game is a var, but title, showExtendedVariants, duplicatesText and swipeState are read from the
 * game once, when the object is built.
 */
class CollectionListCellViewModel(
    val context: Context,
    val collectorApp: CollectorApp,
    var game: Game,
    val showPricing : Boolean,
    val showDelete : Boolean = false,
    val showSeries : Boolean,
    val visualisation : CollectionListViewModel.Visualisation,
    val requiresHighResCover: Boolean,
    val tag : String? = null,
    private val showConsole : Boolean = false,
) {
    val title: String = game.name

    var subtitle: String= ""

    var infoText: String = ""

    var stamps : List<RoundedIconTextStamp.Config> = listOf()

    /**
     * False for the Magazine and Card content types and for game-only media, true otherwise.
     */
    val showExtendedVariants = collectorApp.settings.prefs_ContentType != CollectorAppSettings.ContentType.Magazine && collectorApp.settings.prefs_ContentType != CollectorAppSettings.ContentType.Card && game.mediaType != GameMediaType.GameOnly

    /**
     * The price is computed only when showPricing is set, by converting and then formatting
     * through ValueModel; without it no price text or price stamp is made.
     */
    fun updateValues(onCompletion : () -> Unit) {
        GlobalScope.launch(Dispatchers.IO) {
            var calculatedValueString : String? = null
            if (showPricing) {
                val valueModel = ValueModel()
                val calculatedValue = calculatedValue(game, collectorApp)
                calculatedValueString =
                    valueModel.formattedValue(value = valueModel.convert(value = calculatedValue))
            }

            // ListView puts the price after the publisher, so publisher "Sega" with price text V
            // gives "Sega - V". CoverView keeps the price apart in infoText. Any other
            // visualisation leaves both fields as they were.
            when(visualisation) {
                CollectionListViewModel.Visualisation.ListView -> {
                    subtitle = game.publisher + (calculatedValueString?.let { " - $it" }?: "")
                }
                CollectionListViewModel.Visualisation.CoverView -> {
                    subtitle = game.publisher
                    infoText = calculatedValueString ?: ""
                }
                else -> {}
            }

            // This local list hides the stamps field and is assigned to it in one step below.
            // Stamp order is price, condition, regions, console, publisher, series.
            val stamps = mutableListOf<RoundedIconTextStamp.Config>()

            if (calculatedValueString != null) {
                stamps.add(RoundedIconTextStamp.Config(calculatedValueString, FontAwesomeIcons.fa_tag.name))
            }
            // Missing info counts as condition 0, which adds no stamp; condition 3 gives "3/5".
            val condition = game.info?.condition ?: 0
            if (condition > 0) {
                stamps.add(RoundedIconTextStamp.Config("$condition/5", FontAwesomeIcons.fa_umbrella.name))
            }
            // Region names follow the enum's declared order and leave out Default, so owning two
            // regions A and B gives "A/B".
            val regionStrings = GameRegion.values().filter { it != GameRegion.Default && game.has(it)}.map { region -> region.name }
            if (regionStrings.isNotEmpty()) {
                stamps.add(RoundedIconTextStamp.Config(regionStrings.joinToString("/"), FontAwesomeIcons.fa_globe.name))
            }
            if (showConsole) {
                stamps.add(RoundedIconTextStamp.Config(collectorApp.regionalName(), FontAwesomeIcons.fa_info.name))
            }
            if (game.publisher.isNotBlank()) {
                stamps.add(RoundedIconTextStamp.Config(game.publisher, FontAwesomeIcons.fa_home.name))
            }
            if (showSeries) {
                val seriesName = seriesName(game)
                if (seriesName != null) {
                    val stamp = RoundedIconTextStamp.Config(seriesName, FontAwesomeIcons.fa_tag.name)
                    stamps.add(stamp)
                }
            }


            this@CollectionListCellViewModel.stamps = stamps
            // The fields were set on the IO thread; only the callback is moved to the main thread.
            Handler(Looper.getMainLooper()).post {
                onCompletion()
            }
        }
    }

    /**
     * Takes the first list tagged SERIES whose media ids contain this game's mediaId, then strips
     * the "PG Series " prefix and trims: "PG Series Mario " becomes "Mario". Returns null when no
     * such list holds the game.
     */
    private fun seriesName(game: Game):String? {
        SessionManager.collectionManager(collectorApp).lists.filter { list -> list.tag == MasterListTag.SERIES }.firstOrNull { list -> list.mediaIds.map { it.mediaId }.contains(game.mediaId) }?.name?.let {
            return it.replace("PG Series ", "").trim()
        }
        return null
    }

    /**
     * Built from the count of Game items: 3 gives "3x", while 1 or 0 gives an empty string.
     */
    val duplicatesText = game.quantities.quantity(GameQuantity.Item.Game).let {
        if (it > 1) {
            "${it}x"
        } else {
            ""
        }
    }

    /**
     * Pending swipe flags, seeded from the game when the state is built; they change only local
     * fields until commit. The game itself is held by reference, so commit writes to the same
     * object the cell shows.
     */
    data class SwipeState(val game: Game, var hasGame : Boolean = game.hasGame(), var hasManual : Boolean = game.hasManual(), var hasBox : Boolean = game.hasBox(), var isWanted: Boolean = game.statW) {

        /**
         * Complex quantities cannot be edited with simple toggles, so the game toggle stays off
         * and the manual and box toggles are hidden.
         */
        fun gameAlwaysOff() : Boolean {
            return game.quantities.isComplex()
        }

        fun showManual(): Boolean {
            return !game.quantities.isComplex()
        }

        fun showBox(): Boolean {
            return !game.quantities.isComplex()
        }

        /**
         * Does nothing unless a flag differs from the game. With complex quantities the
         * Default-region counts are left alone and only the wanted flag is written. Otherwise each
         * flag becomes a count of 1 or 0, and a sealed count is cleared once game, manual or box
         * is missing.
         */
        fun commit() {
            if (game.hasGame() != hasGame || game.hasManual() != hasManual || game.hasBox() != hasBox || game.statW != isWanted) {
                if (!game.quantities.isComplex()) {
                    game.setQuantity(GameRegion.Default, GameQuantity.Item.Game, if (hasGame) {
                        1
                    } else {
                        0
                    })
                    game.setQuantity(GameRegion.Default, GameQuantity.Item.Manual, if (hasManual) {
                        1
                    } else {
                        0
                    })
                    game.setQuantity(GameRegion.Default, GameQuantity.Item.Box, if (hasBox) {
                        1
                    } else {
                        0
                    })
                    if (game.has(GameRegion.Default, GameQuantity.Item.Sealed) && (!game.hasGame() || !game.hasManual() || !game.hasBox())) {
                        game.setQuantity(GameRegion.Default, GameQuantity.Item.Sealed, 0)
                    }
                }
                game.statW = isWanted
            }
        }

    }

    val showManuals = collectorApp.settings.hasManualByDefault

    /**
     * Replaced by resetSwipeState, which drops any changes that were not committed.
     */
    var swipeState = SwipeState(game)

    private fun mediaName() : String {
        return if (game.isGameMediatype()) {
            collectorApp.settings.mediaType(context, game)
        } else {
            context.getString(R.string.device)
        }
    }

    /**
     * Complex quantities show the quantities label. Otherwise game media show their media type
     * name and other media show the device label.
     */
    fun mediaType(context: Context) : String {
        return if (game.quantities.isComplex()) {
            context.getString(R.string.quantities)
        } else {
            mediaName()
        }
    }

    fun resetSwipeState() {
        swipeState = SwipeState(game)
    }

    /**
     * Closing the menu is the only path here that commits pending swipe changes.
     */
    fun didToggleSwipeMenu(enabled: Boolean) {
        if (!enabled) {
            swipeState.commit()
        }
    }

    fun shouldShowDetailQuantities() : Boolean {
        return swipeState.game.quantities.isComplex()
    }

    /**
     * Flips only the pending flag; the game changes on commit.
     */
    fun didChangeSwipeGameState() {
        swipeState.hasGame = !swipeState.hasGame
    }

    fun didChangeSwipeManualState() {
        swipeState.hasManual = !swipeState.hasManual
    }

    fun didChangeSwipeBoxState() {
        swipeState.hasBox = !swipeState.hasBox
    }

    /**
     * Written to the game at once and mirrored into swipeState, so a later commit sees no
     * difference for the wanted flag.
     */
    fun didChangeWantedState() {
        game.statW = !game.statW
        swipeState.isWanted = game.statW
    }

    /**
     * A sealed item shows only the sealed icon, so the game, manual and box icons are hidden while
     * it is sealed. The manual icon also needs the hasManualByDefault setting.
     */
    fun showManualIcon() : Boolean {
        return showManuals && game.hasManual() && !game.has(GameQuantity.Item.Sealed)
    }

    fun showGameIcon() : Boolean {
        return game.hasGame() && !game.has(GameQuantity.Item.Sealed)
    }

    fun showBoxIcon() : Boolean {
        return game.hasBox() && !game.has(GameQuantity.Item.Sealed)
    }

    fun showSealedIcon() : Boolean {
        return game.has(GameQuantity.Item.Sealed)
    }

    fun titleStyle(): Int? {
        return game.indicativeColor()
    }

    fun userStars() : Int {
        return game.info?.userScore ?: 0
    }

    /**
     * The mediaId is captured first. If the game's mediaId has changed by the time the cover
     * loads, the result is dropped so a stale cover never reaches onLoad. The cover at index 0 is
     * read without downloading, so onLoad may get null.
     */
    fun loadCoverImage(onLoad: (Drawable?) -> Unit) {
        val startMediaId = game.mediaId
        GlobalScope.launch(Dispatchers.IO) {
            val coverDataSource = CoversDatasource(game, collectorApp)
            val drawable = coverDataSource.coverNoDownloadAt(0, if (requiresHighResCover) { FileManager.Size.Regular } else { FileManager.Size.Thumbnail } )
                if (game.mediaId != startMediaId) return@launch
            Handler(Looper.getMainLooper()).post {
                onLoad(drawable)
            }
        }
    }

    /**
     * These integers are what Preferences stores for quick-add; changing them would break stored
     * selections.
     */
    private fun identifierFor(checkListType : GameStateCheckListViewModel.CellType) : Int? {
        return when(checkListType) {
            GameStateCheckListViewModel.CellType.Cart -> 0
            GameStateCheckListViewModel.CellType.Manual -> 1
            GameStateCheckListViewModel.CellType.Box -> 2
            else -> null
        }
    }

    /**
     * An entry is disabled when the game already owns that item, since adding it again changes
     * nothing.
     */
    private fun isDisabled(checkListType : GameStateCheckListViewModel.CellType) : Boolean {
        return when(checkListType) {
            GameStateCheckListViewModel.CellType.Cart -> game.hasGame()
            GameStateCheckListViewModel.CellType.Manual -> game.hasManual()
            GameStateCheckListViewModel.CellType.Box -> game.hasBox()
            else -> false
        }
    }

    /**
     * Returns null for complex quantities. Every check-list item is taken to carry a CellType
     * identifier, and only cart, manual and box become entries. An entry starts checked when its
     * identifier was saved by the last didAddToggles.
     */
    fun togglePopupEntries() : List<PGTogglePopup.Toggle>? {
        if (swipeState.gameAlwaysOff()) return null

        val entries = mutableListOf<PGTogglePopup.Toggle>()
        val checkListModel = GameStateCheckListViewModel(context, game, collectorApp)
        val adds = Preferences.quickAddToggleIdentifiers() ?: emptyList()
        checkListModel.checkListItems.forEach { item ->
            val cellType = item.identifier as GameStateCheckListViewModel.CellType
            val identifier = identifierFor(cellType)
            if (identifier != null) {
                val toggle = PGTogglePopup.Toggle(item.title ?: "", adds.contains(identifier), isDisabled(cellType), identifier)
                entries.add(toggle)
            }
        }
        return entries
    }

    /**
     * Finds each toggle's CellType by searching for the one whose identifier matches. Only active
     * toggles set a count, always to 1, so an inactive toggle never removes an item. Sealed is
     * cleared after every toggle whenever game, manual or box is missing.
     */
    fun didAddToggles(toggles: List<PGTogglePopup.Toggle>) {
        toggles.forEach {
            var type : GameStateCheckListViewModel.CellType? = null
            for (cellType in GameStateCheckListViewModel.CellType.values()) {
                if(identifierFor(cellType) == it.identifier) {
                    type = cellType
                    break
                }
            }
            if (it.active && type != null) {
                when(type) {
                    GameStateCheckListViewModel.CellType.Cart -> game.setQuantity(GameRegion.Default, GameQuantity.Item.Game, if (it.active) { 1 } else { 0 })
                    GameStateCheckListViewModel.CellType.Manual -> game.setQuantity(GameRegion.Default, GameQuantity.Item.Manual, if (it.active) { 1 } else { 0 })
                    GameStateCheckListViewModel.CellType.Box -> game.setQuantity(GameRegion.Default, GameQuantity.Item.Box, if (it.active) { 1 } else { 0 })
                    else -> {}
                }
            }
            if (game.has(GameRegion.Default, GameQuantity.Item.Sealed) && (!game.hasGame() || !game.hasManual() || !game.hasBox())) {
                game.setQuantity(GameRegion.Default, GameQuantity.Item.Sealed, 0)
            }
        }

        // Sent once, after all toggles have been applied.
        game.notifyGameStateChange(true)

        // The active identifiers are saved so the next popup starts with the same entries checked.
        val adds = toggles.filter { it.active }.map { it.identifier }
        Preferences.setQuickAddToggleIdentifiers(adds)
    }
}
