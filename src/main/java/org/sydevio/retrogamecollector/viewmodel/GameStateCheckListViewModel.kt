/*
 * Builds the checklist rows that show which parts of one game are owned, and writes each toggle
 * back into the game's quantities in the default region. When the object is built,
 * generateCheckListItems filters a fixed order of row kinds by content type, media type and the
 * manual setting, then turns each kind into a CheckListItem whose identifier is that kind.
 * didChangeCheckedStateFor changes the game, keeps Sealed consistent with cart, manual and box,
 * and rebuilds checkListItems, so every index passed in must refer to the list as last rebuilt.
 * Title edits and removals write custom category names to Preferences and record the time of the
 * change.
 */
package org.sydevio.retrogamecollector.viewmodel

import android.content.Context
import org.sydevio.retrogamecollector.coordinator.Preferences
import org.sydevio.retrogamecollector.model.CollectorApp
import org.sydevio.retrogamecollector.model.CollectorAppSettings
import org.sydevio.retrogamecollector.model.Game
import org.sydevio.retrogamecollector.model.GameMediaType
import org.sydevio.retrogamecollector.model.GameQuantity
import org.sydevio.retrogamecollector.model.GameRegion
import org.sydevio.retrogamecollector.model.mediaType
import org.sydevio.retrogamecollector.ui.components.CheckList
import org.sydevio.retrogamecollector.util.Utils

class GameStateCheckListViewModel(val context: Context, val game: Game, val collectorApp: CollectorApp) {

    /**
     * Each value identifies one row; it is stored as the row's identifier and read back to route
     * toggles and title edits.
     */
    enum class CellType {
        Cart,
        Manual,
        Box,
        Sealed,
        UserItemA,
        UserItemB,
        UserItemC,
        NotOwned
    }

    /**
     * Read once at construction, so a later change to the setting only shows in a new view model.
     */
    private val showManual = this.collectorApp.settings.hasManualByDefault
    /**
     * This order is the display order; the filter in generateCheckListItems keeps it.
     */
    private val cellTypes = listOf(
        CellType.Cart,
        CellType.Manual,
        CellType.Box,
        CellType.Sealed,
        CellType.UserItemA,
        CellType.UserItemB,
        CellType.UserItemC,
        CellType.NotOwned
    )
    /**
     * Initializers run in declaration order, so showManual and cellTypes must stay above this line
     * or they would still be null when the list is built.
     */
    var checkListItems = this.generateCheckListItems()

    private fun generateCheckListItems(): List<CheckList.CellType.CheckListItem> {
        // Magazine and Card apps never show Box or Sealed; Game apps show them unless the game's
        // media type is GameOnly.
        val showSealed = when (this.collectorApp.settings.prefs_ContentType) {
            CollectorAppSettings.ContentType.Magazine, CollectorAppSettings.ContentType.Card -> {
                false
            }
            CollectorAppSettings.ContentType.Game -> {
                this.game.mediaType != GameMediaType.GameOnly
            }
        }
        val list = this.cellTypes.filter { cellType ->
            when (cellType) {
                // Manual needs both conditions, e.g. a GameOnly game hides the manual row even
                // when hasManualByDefault is true.
                CellType.Manual -> showSealed && this.showManual
                CellType.Cart, CellType.UserItemA, CellType.UserItemB, CellType.UserItemC, CellType.NotOwned -> true
                CellType.Box, CellType.Sealed -> showSealed
            }
        }
        // Each kept kind becomes one row, e.g. a Magazine app gets Cart, UserItemA, UserItemB,
        // UserItemC, NotOwned, so index 1 is UserItemA.
        return list.map { ct -> this.checkListItemFor(ct) }
    }

    private fun checkListItemFor(cellType: CellType): CheckList.CellType.CheckListItem {
        // Used to build the "configure..." text on the three custom rows.
        val configure = this.context.getString(org.sydevio.retrogamecollector.R.string.configure)
        when (cellType) {
            CellType.Cart -> {
                // For game media types the row is named after the media type from settings;
                // otherwise it uses the generic device string.
                val title = if (this.game.isGameMediatype()) this.collectorApp.settings.mediaType(context, this.game) else this.context.getString(
                    org.sydevio.retrogamecollector.R.string.device)
                // The checked state comes from hasGame; the fixed rows share this shape and differ
                // only in title and checked source.
                return CheckList.CellType.CheckListItem(
                    title,
                    null,
                    null,
                    false,
                    false,
                    false,
                    this.game.hasGame(),
                    cellType
                )
            }
            CellType.Manual -> {
                return CheckList.CellType.CheckListItem(
                    this.context.getString(org.sydevio.retrogamecollector.R.string.gameManual),
                    null,
                    null,
                    false,
                    false,
                    false,
                    this.game.hasManual(),
                    cellType
                )
            }
            CellType.Box -> {
                return CheckList.CellType.CheckListItem(
                    this.context.getString(org.sydevio.retrogamecollector.R.string.gameBox),
                    null,
                    null,
                    false,
                    false,
                    false,
                    this.game.hasBox(),
                    cellType
                )
            }
            CellType.Sealed -> {
                return CheckList.CellType.CheckListItem(
                    this.context.getString(org.sydevio.retrogamecollector.R.string.sealed),
                    null,
                    null,
                    false,
                    false,
                    false,
                    this.game.has(GameQuantity.Item.Sealed),
                    cellType
                )
            }
            // Custom rows take their title from stored category slot 0, 1 or 2, matching items U1,
            // U2 and U3, and carry the extra "Category" and configure text with the first flag set
            // to true.
            CellType.UserItemA -> {
                return CheckList.CellType.CheckListItem(
                    Preferences.customCategory(0, this.collectorApp),
                    "Category",
                    "$configure...",
                    true,
                    false,
                    false,
                    this.game.has(GameQuantity.Item.U1),
                    cellType
                )
            }
            CellType.UserItemB -> {
                return CheckList.CellType.CheckListItem(
                    Preferences.customCategory(1, this.collectorApp),
                    "Category",
                    "$configure...",
                    true,
                    false,
                    false,
                    this.game.has(GameQuantity.Item.U2),
                    cellType
                )
            }
            CellType.UserItemC -> {
                return CheckList.CellType.CheckListItem(
                    Preferences.customCategory(2, this.collectorApp),
                    "Category",
                    "$configure...",
                    true,
                    false,
                    false,
                    this.game.has(GameQuantity.Item.U3),
                    cellType
                )
            }
            // Checked exactly when notOwned() holds, so after a rebuild it flips on its own as
            // other items change.
            CellType.NotOwned -> {
                return CheckList.CellType.CheckListItem(
                    this.context.getString(org.sydevio.retrogamecollector.R.string.gameNotOwned),
                    null,
                    null,
                    false,
                    false,
                    false,
                    this.notOwned(),
                    cellType
                )
            }
        }
    }

    // Utility method to determine whether the game is not owned
    private fun notOwned(): Boolean {
        // True only when none of the seven items is held; this includes items whose rows are
        // hidden, so a Box held on a GameOnly game still counts as owned.
        return !this.game.hasGame() && !this.game.hasManual() && !this.game.hasBox() &&
                !this.game.has(GameQuantity.Item.Sealed) && !this.game.has(GameQuantity.Item.U1) &&
                !this.game.has(GameQuantity.Item.U2) && !this.game.has(GameQuantity.Item.U3)
    }

    // Update sealed state as a result of setting cart, manual, or box property.
    private fun updateSealedState(): Boolean {
        // Sealed requires cart, manual and box. Clearing any of them drops Sealed to 0, e.g.
        // unchecking Manual on a sealed game sets Manual 0, then Sealed 0, and returns true.
        if (this.game.has(GameQuantity.Item.Sealed) && (!this.game.hasGame() || !this.game.hasManual() || !this.game.hasBox())) {
            this.game.setQuantity(GameRegion.Default, GameQuantity.Item.Sealed, 0)
            return true
        }
        return false
    }

    // Update checked state. Return true if the owned or sealed state changed.
    fun didChangeCheckedStateFor(index: Int, checked: Boolean): Boolean {
        // Only negative indexes are rejected here; callers pass positions in the current
        // checkListItems.
        if (index < 0) {
            return false
        }
        // Captured before any change so the result can detect a move between owned and not owned.
        val wasNotOwned = this.notOwned()
        // An identifier that is not a CellType leaves the game untouched and returns false.
        val cellType = this.checkListItems[index].identifier as? CellType ?: return false
        val didUpdateSealed = when (cellType) {
            CellType.Cart -> {
                // The count is forced to 1 or 0, so a held quantity of 3 becomes 1 when checked.
                // The sealed check runs afterwards so it sees the new value.
                this.game.setQuantity(GameRegion.Default, GameQuantity.Item.Game, if (checked) 1 else 0)
                this.updateSealedState()
            }
            CellType.Manual -> {
                this.game.setQuantity(GameRegion.Default, GameQuantity.Item.Manual, if (checked) 1 else 0)
                this.updateSealedState()
            }
            CellType.Box -> {
                this.game.setQuantity(GameRegion.Default, GameQuantity.Item.Box, if (checked) 1 else 0)
                this.updateSealedState()
            }
            CellType.Sealed -> {
                // Checking Sealed also sets cart, manual and box to 1 so updateSealedState's rule
                // holds. Unchecking leaves them as they were. Either way it reports a sealed
                // change.
                this.game.setQuantity(GameRegion.Default, GameQuantity.Item.Sealed, if (checked) 1 else 0)
                if (checked) {
                    this.game.setQuantity(GameRegion.Default, GameQuantity.Item.Game, 1)
                    this.game.setQuantity(GameRegion.Default, GameQuantity.Item.Manual, 1)
                    this.game.setQuantity(GameRegion.Default, GameQuantity.Item.Box, 1)
                }
                true
            }
            CellType.UserItemA -> {
                // Custom items never affect Sealed. Any owned-state change they cause is still
                // caught by the notOwned comparison below.
                this.game.setQuantity(GameRegion.Default, GameQuantity.Item.U1, if (checked) 1 else 0)
                false
            }
            CellType.UserItemB -> {
                this.game.setQuantity(GameRegion.Default, GameQuantity.Item.U2, if (checked) 1 else 0)
                false
            }
            CellType.UserItemC -> {
                this.game.setQuantity(GameRegion.Default, GameQuantity.Item.U3, if (checked) 1 else 0)
                false
            }
            CellType.NotOwned -> {
                // Checking clears all seven items. Unchecking changes nothing, so the game stays
                // not owned and the rebuilt row comes back checked.
                if (checked) {
                    this.game.setQuantity(GameRegion.Default, GameQuantity.Item.Game, 0)
                    this.game.setQuantity(GameRegion.Default, GameQuantity.Item.Manual, 0)
                    this.game.setQuantity(GameRegion.Default, GameQuantity.Item.Box, 0)
                    this.game.setQuantity(GameRegion.Default, GameQuantity.Item.Sealed, 0)
                    this.game.setQuantity(GameRegion.Default, GameQuantity.Item.U1, 0)
                    this.game.setQuantity(GameRegion.Default, GameQuantity.Item.U2, 0)
                    this.game.setQuantity(GameRegion.Default, GameQuantity.Item.U3, 0)
                }
                false
            }
        }
        // Rebuilt so derived rows such as NotOwned, and any parts set or cleared through Sealed,
        // show the new state.
        this.checkListItems = this.generateCheckListItems()
        // True when rows other than the toggled one may have changed. For example, checking Cart
        // on an unowned game turns NotOwned off and returns true, while checking UserItemA on a
        // game that already holds the cart returns false.
        return (wasNotOwned != this.notOwned() || didUpdateSealed)
    }

    // Update the custom category title of the item at position. Return false for an invalid item.
    fun didUpdateTitleFor(position: Int, title: String): Boolean {
        if (position < 0) {
            return false
        }

        // Rows that are not custom reach the empty else branch and still return true.
        val cellType: CellType = checkListItems[position].identifier as? CellType ?: return false
        when (cellType) {
            CellType.UserItemA -> {
                // Slot 0 feeds the UserItemA title. checkListItems is not rebuilt here, so row
                // titles keep the old name until the next generateCheckListItems call.
                Preferences.setCustomCategory(title, 0, this.collectorApp)
                Preferences.setCustomCategoryChangedOn((Utils.timestamp()).toLong(), this.collectorApp)
            }
            CellType.UserItemB -> {
                Preferences.setCustomCategory(title, 1, this.collectorApp)
                Preferences.setCustomCategoryChangedOn((Utils.timestamp()).toLong(), this.collectorApp)
            }
            CellType.UserItemC -> {
                Preferences.setCustomCategory(title, 2, this.collectorApp)
                Preferences.setCustomCategoryChangedOn((Utils.timestamp()).toLong(), this.collectorApp)
            }
            else -> {}
        }
        // Returned for any CellType row, including fixed rows where nothing was written.
        return true
    }

    // Remove the custom category of the item at position. Return false for an invalid item.
    fun didRemoveTitleFor(position: Int): Boolean {
        if (position < 0) {
            return false
        }

        // Mirrors didUpdateTitleFor: the same slots, the same changed-on stamp from
        // Utils.timestamp(), and no rebuild of checkListItems.
        val cellType: CellType = checkListItems[position].identifier as? CellType ?: return false
        when (cellType) {
            CellType.UserItemA -> {
                Preferences.removeCustomCategory(0, this.collectorApp)
                Preferences.setCustomCategoryChangedOn((Utils.timestamp()).toLong(), this.collectorApp)
            }
            CellType.UserItemB -> {
                Preferences.removeCustomCategory(1, this.collectorApp)
                Preferences.setCustomCategoryChangedOn((Utils.timestamp()).toLong(), this.collectorApp)
            }
            CellType.UserItemC -> {
                Preferences.removeCustomCategory(2, this.collectorApp)
                Preferences.setCustomCategoryChangedOn((Utils.timestamp()).toLong(), this.collectorApp)
            }
            else -> {}
        }
        return true
    }
}
