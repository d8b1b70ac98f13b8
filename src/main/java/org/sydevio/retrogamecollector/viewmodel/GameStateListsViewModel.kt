/*
 * Backs a screen where the user checks which of their game lists hold one game. It builds a check
 * row for each non-series list, an optional footer of up to two suggested list names, and a
 * region-aware game type taken from the built-in lists. Each action method sends the change to the
 * collection manager and then rebuilds the rows from the lists, so row positions and list
 * positions stay aligned.
 */
package org.sydevio.retrogamecollector.viewmodel

import android.content.Context
import org.sydevio.retrogamecollector.R
import org.sydevio.retrogamecollector.coordinator.Preferences
import org.sydevio.retrogamecollector.coordinator.SessionManager
import org.sydevio.retrogamecollector.model.CollectorApp
import org.sydevio.retrogamecollector.model.Game
import org.sydevio.retrogamecollector.model.GameList
import org.sydevio.retrogamecollector.model.ReleaseRegion
import org.sydevio.retrogamecollector.model.query.MasterListTag
import org.sydevio.retrogamecollector.ui.components.CheckList
import org.sydevio.retrogamecollector.util.PGDialog

class GameStateListsViewModel(
    val context: Context,
    val game: Game,
    val collectorApp: CollectorApp,
    val onMessage: (message: PGDialog) -> Unit
) {
    companion object {
        /**
         * Lists whose names start with this prefix count as built-in. Changing what they hold
         * triggers a warning, and three exact titles built from it decide gameType.
         */
        private const val builtInListPrefix = "PG "
        private const val ntscExclusivesListTitle = "${builtInListPrefix}NTSC Exclusives"
        private const val palExclusivesListTitle = "${builtInListPrefix}PAL Exclusives"
        private const val unlicensedListTitle = "${builtInListPrefix}Unlicensed"
    }

    enum class GameType {
        NTSCExclusive, PALExclusive, Unlicensed, Normal
    }

    enum class SuggestedLists {
        Played, WantToPlay, Completed, Favorites;

        fun name(context: Context) = when(this) {
            Played -> context.getString(R.string.played)
            WantToPlay -> context.getString(R.string.wantToPlay)
            Completed -> context.getString(R.string.completed)
            Favorites -> context.getString(R.string.favorites)
        }
    }

    /**
     * Row i describes availableLists()[i], and every position argument below relies on that order,
     * so the rows must be rebuilt after each change to the lists.
     */
    var checkListItems = generateCheckListItems()
    /**
     * Null when suggestions are hidden or when every suggested name is already taken.
     */
    var footer = generateFooter(checkListItems)

    /**
     * Set once in init from the rows checked at construction; later membership changes do not
     * recompute it.
     */
    val gameType: GameType

    init {
        // Check for existing types
        var possibleTypes = ArrayList<GameType>()
        for(item in checkListItems) {
            if (!item.checked) {
                continue
            }
            // Titles must equal these constants exactly. A list named "PG Unlicensed Games" does
            // not count.
            val type = when(item.title) {
                palExclusivesListTitle -> GameType.PALExclusive
                ntscExclusivesListTitle -> GameType.NTSCExclusive
                unlicensedListTitle -> GameType.Unlicensed
                else -> null
            }
            if (type != null) {
                possibleTypes.add(type)
            }
        }

        // Unlicensed check
        if (possibleTypes.contains(GameType.Unlicensed)) {
            gameType = GameType.Unlicensed
        } else {
            // Match user region
            val region = Preferences.region().releaseRegion()

            // The exclusive tag of the region other than the user's wins. For example, region
            // PalEurope with the game checked in both PAL Exclusives and NTSC Exclusives gives
            // NTSCExclusive, while with only PAL Exclusives checked it gives PALExclusive.
            gameType = when (region) {
                ReleaseRegion.PalEurope -> {
                    if (possibleTypes.contains(GameType.NTSCExclusive)) {
                        GameType.NTSCExclusive
                    } else if(possibleTypes.contains(GameType.PALExclusive)) {
                        GameType.PALExclusive
                    } else {
                        GameType.Normal
                    }
                }
                ReleaseRegion.NtscUS -> {
                    if (possibleTypes.contains(GameType.PALExclusive)) {
                        GameType.PALExclusive
                    } else if(possibleTypes.contains(GameType.NTSCExclusive)) {
                        GameType.NTSCExclusive
                    } else {
                        GameType.Normal
                    }
                }
            }
        }
    }

    private fun generateFooter(checkListItems: List<CheckList.CellType.CheckListItem>): CheckList.FooterInfo? {
        if (Preferences.hideListSuggestions()) {
            return null
        }

        // Suggestions are compared by their localized names, so a user list titled exactly like
        // the translated string hides that suggestion.
        val suggestedListItems = SuggestedLists.values().map { it.name(context) }
        val gameLists = checkListItems.map { it.title }

        // Picks at most two unused names at random, then sorts them for display. With a Played
        // list present, two of the other three are chosen; with all four present the result is
        // empty.
        val availableListSuggestions = suggestedListItems.filterNot { gameLists.contains(it) }
            .shuffled().take(2).sorted()
        if (availableListSuggestions.isEmpty()) {
            return null
        }

        return CheckList.FooterInfo(
            context.getString(R.string.listSuggestions),
            availableListSuggestions
        )
    }

    private fun generateCheckListItems(): List<CheckList.CellType.CheckListItem> {
        return availableLists().map { list ->
            val contains = list.mediaIds.map { it.mediaId }.contains(game.mediaId)
            CheckList.CellType.CheckListItem(
                list.name, context.getString(R.string.list), editable = false, canDelete = true, checked = contains)
        }
    }

    private fun availableLists(): List<GameList> {
        // Series-tagged lists are left out, and this filtered order is what positions refer to.
        return SessionManager.collectionManager(collectorApp).lists.filter { it.tag != MasterListTag.SERIES }
    }

    fun didRemoveListFor(position: Int) {
        // The position indexes a fresh availableLists() call, so it must come from rows built
        // against the same lists; an out-of-range position throws.
        SessionManager.collectionManager(collectorApp).removeListById(availableLists().get(position).listId, false)
        checkListItems = generateCheckListItems()
    }

    fun didAddNewGameList(name: String) {
        SessionManager.collectionManager(collectorApp).addNewGameList(name)
        checkListItems = generateCheckListItems()
        // A new list can take a suggested name, so the footer is rebuilt to drop it.
        footer = generateFooter(checkListItems)
    }

    fun didAddGameToList(position: Int) {
        // The warning is only informational; the game is still added below.
        if (availableLists()[position].name.startsWith(builtInListPrefix)) {
            onMessage(PGDialog.ok(
                context,
                context.getString(R.string.info),
                context.getString(R.string.updateBuiltInListWarning)
            ))
        }

        val listId = availableLists()[position].listId
        SessionManager.collectionManager(collectorApp).addGameToList(listId, game)
        checkListItems = generateCheckListItems()
    }

    fun didRemoveGameFromList(position: Int) {
        if (availableLists()[position].name.startsWith(builtInListPrefix)) {
            onMessage(PGDialog.ok(
                context,
                context.getString(R.string.info),
                context.getString(R.string.updateBuiltInListWarning)
            ))
        }
        
        val listId = availableLists()[position].listId
        SessionManager.collectionManager(collectorApp).removeGameFromList(listId, game.mediaId, false)
        checkListItems = generateCheckListItems()
    }

    fun didUpdateTitleFor(position: Int, title: String) {
        val listId = availableLists()[position].listId
        SessionManager.collectionManager(collectorApp).updateGameListTitle(title, listId)
        checkListItems = generateCheckListItems()
    }

    fun hideSuggestions() {
        // The choice is stored in Preferences, so from now on generateFooter returns null, also
        // for instances created later.
        Preferences.setHideListSuggestions(true)
        footer = generateFooter(checkListItems)
    }
}
