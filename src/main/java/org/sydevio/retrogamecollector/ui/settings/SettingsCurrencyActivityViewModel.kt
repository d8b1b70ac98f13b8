/*
 * Holds the currency picker's header texts and icon, plus one row for each entry of
 * currencyManager.currencies in the same order. didSelect maps a row index back to that list and
 * stores the currency in selectedCurrency. Only in DefaultCurrency mode does it also save the
 * currency's name as the default-currency preference. In GameUserValueCurrency mode the choice is
 * just kept for the caller. selectedCurrency starts as the current default.
 */
package org.sydevio.retrogamecollector.ui.settings

import android.content.Context
import com.joanzapata.iconify.IconDrawable
import com.joanzapata.iconify.fonts.FontAwesomeIcons
import org.sydevio.retrogamecollector.R
import org.sydevio.retrogamecollector.coordinator.GlobalSessionManager
import org.sydevio.retrogamecollector.coordinator.Preferences
import org.sydevio.retrogamecollector.model.Currency

class SettingsCurrencyActivityViewModel(val context: Context, val mode: Mode) {

    enum class Mode { DefaultCurrency, GameUserValueCurrency }
    sealed class FormElement(val title: String) {
        class Currency(title: String) : FormElement(title)
    }

    val headerTitle = context.getString(R.string.setCurrency)
    val headerDescription = when(mode) {
        Mode.DefaultCurrency -> context.getString(R.string.setCurrencyDescription)
        Mode.GameUserValueCurrency -> context.getString(R.string.setCurrencyGameUserValueDescription)
    }
    var selectedCurrency: Currency = GlobalSessionManager.currencyManager.defaultCurrency()
    val formElements: List<FormElement> = GlobalSessionManager.currencyManager.currencies.map { FormElement.Currency(it.name) }
    val headerIcon = IconDrawable(this.context, FontAwesomeIcons.fa_money).colorRes(R.color.clouds).actionBarSize()

    /**
     * An index outside currencies throws.
     */
    fun didSelect(index: Int) {
        selectedCurrency = GlobalSessionManager.currencyManager.currencies[index]
        when(mode) {
            Mode.DefaultCurrency -> {
                Preferences.setDefaultCurrency(selectedCurrency.name)
            }
            else -> {

            }
        }
    }

}
