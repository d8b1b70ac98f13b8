/*
 * Builds the label for a game's collection-state button and exposes the game's wanted and for-sale
 * flags. collectionStateButtonTitle reads the game's quantities, the settings and the custom
 * category names from Preferences on every call. It joins the owned parts with "/", falls back to
 * a tap-to-add prompt when nothing is listed, and can append the game count. The flag setters
 * write directly to the game, and the getters read it again on each access.
 */
package org.sydevio.retrogamecollector.viewmodel

import android.content.Context
import org.sydevio.retrogamecollector.coordinator.Preferences
import org.sydevio.retrogamecollector.model.CollectorApp
import org.sydevio.retrogamecollector.model.CollectorAppSettings
import org.sydevio.retrogamecollector.model.Game
import org.sydevio.retrogamecollector.model.GameQuantity
import org.sydevio.retrogamecollector.model.mediaType
import org.sydevio.retrogamecollector.model.quantity
import org.sydevio.retrogamecollector.util.formatted

class GameStateFragmentViewModel(private val context: Context, private val game: Game, private val includeQuantity: Boolean, val collectorApp: CollectorApp) {

    val isWanted get() = this.game.statW
    val isForSale get() = this.game.statS

    fun setWantedTo(isWanted: Boolean) {
        this.game.statW = isWanted
    }

    fun setForSaleTo(isForSale: Boolean) {
        this.game.statS = isForSale
    }

    fun collectionStateButtonTitle(): String {
        val states = mutableListOf<CharSequence>()
        // Sealed stands in for cart, manual and box, because the checklist view model sets all
        // three whenever Sealed is checked. For example, Sealed plus a custom item gives a label
        // of the form "Sealed/name".
        if (this.game.has(GameQuantity.Item.Sealed)) {
            states.add(this.context.getString(org.sydevio.retrogamecollector.R.string.sealed))
        }
        else {
            // Only show game, manual and box if sealed isn't checked.
            if (this.game.hasGame()) {
                states.add(if (this.game.isGameMediatype()) this.collectorApp.settings.mediaType(context, this.game) else this.context.getString(
                    org.sydevio.retrogamecollector.R.string.device))
            }
            // A held manual is listed only when the setting enables manuals, which matches the
            // checklist hiding that row.
            if (this.game.hasManual() && this.collectorApp.settings.hasManualByDefault) {
                states.add(this.context.getString(org.sydevio.retrogamecollector.R.string.gameManual))
            }
            if (this.game.hasBox()) {
                states.add(this.context.getString(org.sydevio.retrogamecollector.R.string.gameBox))
            }
        }
        if (this.game.has(GameQuantity.Item.U1)) {
            val setting: CharSequence? = Preferences.customCategory(0, this.collectorApp)
            // A custom item that is held but whose category name is null or empty adds nothing, so
            // a game holding only such an item falls through to the prompt.
            if (setting != null && setting.isNotEmpty()) {
                states.add(setting)
            }
        }
        if (this.game.has(GameQuantity.Item.U2)) {
            val setting: CharSequence? = Preferences.customCategory(1, this.collectorApp)
            if (setting != null && setting.isNotEmpty()) {
                states.add(setting)
            }
        }
        if (this.game.has(GameQuantity.Item.U3)) {
            val setting: CharSequence? = Preferences.customCategory(2, this.collectorApp)
            if (setting != null && setting.isNotEmpty()) {
                states.add(setting)
            }
        }
        if (states.isEmpty()) {
            // For game media types the prompt names the content: magazine, game, or, for card
            // apps, the media type name. Other games get the short prompt.
            if (this.game.isGameMediatype()) {
                val title = when (this.collectorApp.settings.prefs_ContentType) {
                    CollectorAppSettings.ContentType.Magazine -> this.context.getString(org.sydevio.retrogamecollector.R.string.magazine)
                    CollectorAppSettings.ContentType.Game -> this.context.getString(org.sydevio.retrogamecollector.R.string.game)
                    CollectorAppSettings.ContentType.Card -> this.collectorApp.settings.mediaType(context, this.game)
                }
                states.add(
                    formatted(this.context.getString(org.sydevio.retrogamecollector.R.string.tapToAddItem), title)
                ) // No selections
            }
            else {
                states.add(this.context.getString(org.sydevio.retrogamecollector.R.string.tapToAddItemShort))
            }
        }
        var statesTitle = states.joinToString("/")
        // Only the Game item's count is shown. With a game count of 2 and a box held, the label
        // becomes "cart/box x2"; a count of 0 or 1 adds no suffix.
        if (this.includeQuantity && states.isNotEmpty()) {
            // Only the game quantity is shown.
            val quantity = this.game.quantities.quantity(GameQuantity.Item.Game)
            if (quantity > 1) {
                statesTitle += " x$quantity"
            }
        }
        return statesTitle
    }
} // End GameStateFragmentViewModel
