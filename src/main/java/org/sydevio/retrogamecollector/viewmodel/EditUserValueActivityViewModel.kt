/*
 * Backs a form for editing a user's own valuation of one game: rarity, up to four prices,
 * currency, a sharing flag, plus reset and delete. Construction builds the element list from the
 * saved user value or, where a field is missing, from catalogue prices converted into the user's
 * currency and rounded. The screen reports each edit through didUpdate, which writes into the
 * element, tracks unparseable price text and returns an Action saying what the screen should do
 * next. save refuses while any invalid entry remains, otherwise builds a GameValue and passes it
 * to the collection manager. didUpdateCurrency and the Reset row both recompute all values and
 * titles.
 */
package org.sydevio.retrogamecollector.viewmodel

import android.content.Context
import org.sydevio.retrogamecollector.R
import org.sydevio.retrogamecollector.coordinator.GlobalSessionManager
import org.sydevio.retrogamecollector.coordinator.SessionManager
import org.sydevio.retrogamecollector.model.CollectorApp
import org.sydevio.retrogamecollector.model.CollectorAppSettings
import org.sydevio.retrogamecollector.model.Currency
import org.sydevio.retrogamecollector.model.Game
import org.sydevio.retrogamecollector.model.GameMediaType
import org.sydevio.retrogamecollector.model.GameRegion
import org.sydevio.retrogamecollector.model.GameValue
import org.sydevio.retrogamecollector.model.mediaType
import org.sydevio.retrogamecollector.util.PGDialog

class EditUserValueActivityViewModel(val context: Context, val game: Game, val collectorApp: CollectorApp) {

    private val valueModel = ValueModel()
    private val pricingViewModel = GamePricingViewModel(game, collectorApp)
    /**
     * Manual, Complete and Sealed rows appear only when the content type is neither Magazine nor
     * Card and the game's media type is not GameOnly.
     */
    private val showExtendedVariants: Boolean = collectorApp.settings.prefs_ContentType != CollectorAppSettings.ContentType.Magazine &&
            collectorApp.settings.prefs_ContentType != CollectorAppSettings.ContentType.Card && game.mediaType != GameMediaType.GameOnly
    var formElements: List<FormElement>
        private set
    /**
     * Picks the currency whose name matches the saved value's currency and falls back to the
     * default when there is no saved value or no name matches.
     */
    private var userCurrency: Currency = GlobalSessionManager.currencyManager.currencies.firstOrNull { it.name == game.userGameValue?.currency }
            ?: GlobalSessionManager.currencyManager.defaultCurrency()
    val errorDialog = PGDialog.ok(context, context.getString(R.string.error), context.getString(R.string.invalidData))
    /**
     * Price elements whose latest text did not parse. A repeated bad edit adds the same element
     * again, but one good edit removes every entry of that subclass, so duplicates cannot block
     * save.
     */
    private var invalidFormElements = mutableListOf<FormElement>()

    enum class Action {
        Refresh,
        Error,
        Close,
        DeleteConfirmation,
        ChangeCurrency,
        NoAction;
    }

    /**
     * title is mutable because resetValueTitles rewrites the price and currency titles after the
     * currency changes.
     */
    sealed class FormElement(var title:String) {
        class Rarity(title:String, var value: Int): FormElement(title)
        class Loose(title:String, var value: Double): FormElement(title)
        class Manual(title:String, var value: Double) : FormElement(title)
        class Complete(title:String, var value: Double) : FormElement(title)
        class Sealed(title:String, var value: Double) : FormElement(title)
        class ChangeCurrency(title:String): FormElement(title)
        class Reset(title:String): FormElement(title)
        class ShareData(title:String, var isActive: Boolean) : FormElement(title)
        class Delete(title:String) : FormElement(title)
    }

    init {
        // A saved field wins over the catalogue. Only a missing field is converted from the
        // catalogue price, so a saved price keeps its number even if userCurrency was the
        // fallback. Both paths are rounded, and the empty titles are filled in by resetValueTitles
        // at the end of init.
        formElements = listOf(
                FormElement.Rarity(context.getString(R.string.rarity), game.userGameValue?.rarity
                        ?: game.rating),
                FormElement.Loose("", (game.userGameValue?.priceA
                        ?: valueModel.convert(value = game.price, toCurrency = userCurrency)).formattedValue())
        )
        if (showExtendedVariants) {
            formElements = formElements + listOf(
                    FormElement.Manual("", (game.userGameValue?.priceB
                            ?: valueModel.convert(value = pricingViewModel.priceManual(GameRegion.Default), toCurrency = userCurrency)).formattedValue()),
                    FormElement.Complete("", (game.userGameValue?.priceC
                            ?: valueModel.convert(value = pricingViewModel.priceBoxed(GameRegion.Default), toCurrency = userCurrency)).formattedValue()),
                    FormElement.Sealed("", (game.userGameValue?.priceSealed
                            ?: valueModel.convert(value = pricingViewModel.priceSealed(GameRegion.Default), toCurrency = userCurrency)).formattedValue())
            )
        }
        // Final order is rarity, loose, the optional three, then change currency, reset, delete
        // and share. Sharing defaults to on when nothing is saved.
        formElements = formElements + listOf(
                FormElement.ChangeCurrency(""),
                FormElement.Reset(context.getString(R.string.resetValues)),
                FormElement.Delete(context.getString(R.string.delete)),
                FormElement.ShareData(context.getString(R.string.shareWithOtherUsers), game.userGameValue?.shared
                        ?: true)
        )
        resetValueTitles()
    }

    fun deleteDialog(action: () -> Unit): PGDialog {
        return PGDialog.yesno(context, context.getString(R.string.delete), context.getString(R.string.deleteConfirmation), confirmationAction = action)
    }

    /**
     * The price titles embed the currency symbol, so this must run again whenever userCurrency
     * changes. Rarity, Reset, Delete and ShareData keep the titles set in init.
     */
    private fun resetValueTitles() {
        val mediaType = collectorApp.settings.mediaType(context, game)
        formElements.forEach {
            if (it is FormElement.Loose) {
                it.title = "$mediaType: ${userCurrency.symbol}"
            } else if (it is FormElement.Manual) {
                it.title = "$mediaType + manual: ${userCurrency.symbol}"
            } else if (it is FormElement.Complete) {
                it.title = "${context.getString(R.string.complete)}: ${userCurrency.symbol}"
            } else if (it is FormElement.Sealed) {
                it.title = "${context.getString(R.string.sealed)}: ${userCurrency.symbol}"
            } else if (it is FormElement.ChangeCurrency) {
                it.title = context.getString(R.string.changeCurrencySetToX, userCurrency.name)
            }
        }
    }

    /**
     * Discards edits in memory only: rarity returns to game.rating, prices are recomputed from the
     * catalogue in the current currency and sharing returns to true. game.userGameValue is
     * untouched until save. The invalid list is cleared because every price is a number again.
     */
    private fun resetValues() {
        formElements.forEach {
            if (it is FormElement.Rarity)
                it.value = game.rating
            else if (it is FormElement.Loose)
                it.value = valueModel.convert(value = game.price, toCurrency = userCurrency).formattedValue()
            else if (it is FormElement.Manual)
                it.value = valueModel.convert(value = pricingViewModel.priceManual(GameRegion.Default), toCurrency = userCurrency).formattedValue()
            else if (it is FormElement.Complete)
                it.value = valueModel.convert(value = pricingViewModel.priceBoxed(GameRegion.Default), toCurrency = userCurrency).formattedValue()
            else if (it is FormElement.Sealed)
                it.value = valueModel.convert(value = pricingViewModel.priceSealed(GameRegion.Default), toCurrency = userCurrency).formattedValue()
            else if (it is FormElement.ShareData)
                it.isActive = true
        }
        invalidFormElements.clear()
        resetValueTitles()
    }

    // Rounds to whole units; keeps the value unchanged if the formatted text can't be parsed back
    private fun Double.formattedValue(): Double = try {
        // Java's formatter rounds half up, so 12.5 becomes "13" and then 13.0, while 12.4 becomes
        // 12.0.
        String.format("%.0f", this).toDouble()
    } catch (e: NumberFormatException) {
        this
    }

    /**
     * The value's type depends on the element: Int for rarity, String for prices and Boolean for
     * sharing. Other elements ignore it, and a mismatched type throws ClassCastException. A bad
     * price still returns NoAction, so the error only surfaces on save.
     */
    fun didUpdate(element: FormElement, value: Any): Action {
        var action = Action.NoAction
        if (element is FormElement.Rarity)
            element.value = value as Int
        else if (element is FormElement.Loose) {
            // "12.50" stores 12.5 unrounded. "12," gives null, so the element keeps its previous
            // number and is listed as invalid.
            val loose = (value as String).toDoubleOrNull()
            if (loose != null) {
                invalidFormElements.removeAll { it is FormElement.Loose }
                element.value = loose
            } else
                invalidFormElements.add(element)
        } else if (element is FormElement.Manual) {
            val manual = (value as String).toDoubleOrNull()
            if (manual != null) {
                invalidFormElements.removeAll { it is FormElement.Manual }
                element.value = manual
            } else
                invalidFormElements.add(element)
        } else if (element is FormElement.Complete) {
            val complete = (value as String).toDoubleOrNull()
            if (complete != null) {
                invalidFormElements.removeAll { it is FormElement.Complete }
                element.value = complete
            } else
                invalidFormElements.add(element)
        } else if (element is FormElement.Sealed) {
            val sealed = (value as String).toDoubleOrNull()
            if (sealed != null) {
                invalidFormElements.removeAll { it is FormElement.Sealed }
                element.value = sealed
            } else
                invalidFormElements.add(element)
        } else if (element is FormElement.ChangeCurrency) {
            // Choosing the currency is left to the caller, and the choice comes back through
            // didUpdateCurrency.
            action = Action.ChangeCurrency
        } else if (element is FormElement.Reset) {
            resetValues()
            action = Action.Refresh
        } else if (element is FormElement.ShareData) {
            element.isActive = value as Boolean
        } else if (element is FormElement.Delete) {
            // Nothing is deleted here. The caller can confirm with deleteDialog and then call
            // delete.
            action = Action.DeleteConfirmation
        }
        return action
    }

    fun delete(): Action {
        // The collection manager is told only when a saved value exists. The local value is
        // cleared either way.
        game.userGameValue?.let {
            SessionManager.collectionManager(collectorApp).didClearUserGameValue(game.mediaId, it, false)
        }
        game.userGameValue = null
        return Action.Close
    }

    fun save(): Action {
        // Any unparsed price blocks the whole save. The screen can show errorDialog for the Error
        // result.
        if (invalidFormElements.count() > 0)
            return Action.Error

        // Rows absent from the list keep these defaults, so without the extended variants Manual,
        // Complete and Sealed are saved as 0.0.
        var val_rating: Int = 0
        var val_loose = 0.0
        var val_manual = 0.0
        var val_complete = 0.0
        var val_sealed = 0.0
        var val_shareData = false
        formElements.forEach {
            if (it is FormElement.Rarity)
                val_rating = it.value
            else if (it is FormElement.Loose)
                val_loose = it.value
            else if (it is FormElement.Manual)
                val_manual = it.value
            else if (it is FormElement.Complete)
                val_complete = it.value
            else if (it is FormElement.Sealed)
                val_sealed = it.value
            else if (it is FormElement.ShareData)
                val_shareData = it.isActive
        }
        // The currency is stored by name, the same key the initial lookup of userCurrency matches
        // on. Typed prices are saved as entered, without rounding.
        game.userGameValue = GameValue(val_loose, val_manual, val_complete, val_sealed, val_rating, userCurrency.name, val_shareData)
        game.updateChangedOn()
        SessionManager.collectionManager(collectorApp).didUpdateUserGameValue(game)
        return Action.Close
    }

    /**
     * Typed prices are not converted. They are replaced by catalogue prices in the new currency,
     * and rarity and sharing are reset as well.
     */
    fun didUpdateCurrency(currency: Currency): Action {
        userCurrency = currency
        resetValues()
        return Action.Refresh
    }

}
