/*
 * Backs the theme settings screen with two form inputs: a segmented light/dark/system choice and a
 * drop-down of color themes. Each input's starting value is read from Preferences when the view
 * model is built. The screen's selections go through the two didSelect overloads, which write
 * straight back to Preferences.
 */
package org.sydevio.retrogamecollector.ui.settings

import android.content.Context
import org.sydevio.retrogamecollector.R
import org.sydevio.retrogamecollector.coordinator.CollectorApplication
import org.sydevio.retrogamecollector.coordinator.Preferences
import org.sydevio.retrogamecollector.datasource.ColorTheme
import org.sydevio.retrogamecollector.model.CollectorApp

class SettingsThemeActivityViewModel(
    val context: Context,
    val collectorApp: CollectorApp?) {

    val settingViewModel = SettingViewModel(SettingViewModel.Type.Theme, context, collectorApp)

    /**
     * Drop-down entry whose label comes only from the wrapped color theme's themeName.
     */
    data class DropDownItem(val colorTheme: ColorTheme, val context: Context) {
        override fun toString(): String {
            return this.colorTheme.themeName()
        }
    }

    /**
     * Describes one form row; the two subclasses carry the initial value and the full option list
     * the screen renders.
     */
    sealed class FormElement(val title: String) {
        class SegmentInput(title: String, val defaultValue: ValueOption, val segments: List<ValueOption>) : FormElement(title)
        class DropDownInput(title: String, val defaultValue: DropDownItem, val options: List<DropDownItem>) : FormElement(title)
    }

    enum class ValueOption {
        Light,
        Dark,
        SystemDefault;

        /**
         * Labels come from the application context, not the view model's context, so the enum
         * needs no context passed in.
         */
        override fun toString(): String {
            val context = CollectorApplication.appContext()
            return when (this) {
                Light -> context.getString(R.string.light)
                Dark -> context.getString(R.string.dark)
                SystemDefault -> context.getString(R.string.systemDefault)
            }
        }

        companion object {
            /**
             * Finds the option whose preferenceValue equals the stored theme; first throws
             * NoSuchElementException if none matches.
             */
            fun defaultValue(): ValueOption {
                val theme = Preferences.theme()
                return values().first { it.preferenceValue() == theme }
            }
        }

        fun preferenceValue(): Preferences.Theme {
            return when (this) {
                Light -> Preferences.Theme.Light
                Dark -> Preferences.Theme.Dark
                SystemDefault -> Preferences.Theme.System
            }
        }
    }

    /**
     * Both defaults are read from Preferences once, at construction. The color-theme default is
     * picked from a separately mapped list, so it is an equal but separate item from the one in
     * options.
     */
    val inputs = listOf(
        FormElement.SegmentInput(context.getString(R.string.theme), ValueOption.defaultValue(), ValueOption.values().toList()),
        FormElement.DropDownInput(context.getString(R.string.colorTheme), ColorTheme.values().map { DropDownItem(it, context) }.first { it.colorTheme.preferenceValue() == Preferences.colorTheme() }, ColorTheme.values().map { DropDownItem(it, context) })
    )

    /**
     * Changes take effect only through Preferences; inputs keeps the defaults it was built with.
     */
    fun didSelect(valueOption: ValueOption) {
        Preferences.setTheme(valueOption.preferenceValue())
    }

    fun didSelect(dropDownOption: DropDownItem) {
        Preferences.setColorTheme(dropDownOption.colorTheme.preferenceValue())
    }
}
