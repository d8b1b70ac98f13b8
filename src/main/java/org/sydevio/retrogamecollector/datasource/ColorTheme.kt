/*
 * Lists the color themes a user can choose from. Each theme is tied to a display name, a
 * ColorScheme object and a stored Preferences value. defaultValue reads the saved theme from
 * Preferences and maps it back to a constant by comparing preference values.
 */
package org.sydevio.retrogamecollector.datasource

import org.sydevio.retrogamecollector.coordinator.Preferences

enum class ColorTheme {
    Standard,
    Classic,
    Desktop95,
    PocketGreen;

    fun themeName() = when (this) {
        Standard -> "Standard"
        Classic -> "Classic"
        Desktop95 -> "Desktop 95"
        PocketGreen -> "Pocket Green"
    }

    fun scheme(): ColorScheme = when (this) {
        Standard -> StandardColorScheme
        Classic -> ClassicColorScheme
        Desktop95 -> Desktop95ColorScheme
        PocketGreen -> PocketGreenColorScheme
    }

    fun preferenceValue() = when (this) {
        Standard -> Preferences.ColorTheme.Standard
        Classic -> Preferences.ColorTheme.Classic
        Desktop95 -> Preferences.ColorTheme.Desktop95
        PocketGreen -> Preferences.ColorTheme.PocketGreen
    }

    companion object {
        fun defaultValue(): ColorTheme {
            val colorTheme = Preferences.colorTheme()
            // The search runs over values() in declaration order. If the stored value matches no
            // constant, Standard is returned instead of failing.
            return ColorTheme.values().firstOrNull { it.preferenceValue() == colorTheme }
                ?: Standard
        }
    }
}
