/*
 * Keeps the two background-counter switches, seeded from Preferences when constructed, and keeps
 * them consistent when one is tapped. didSelect maps a row index to its identifier and routes to
 * one of two private updaters, which save the value to Preferences and set isOn on the matching
 * SwitchModel. The updaters call each other to keep one rule: General on means AllGames is on too.
 */
package org.sydevio.retrogamecollector.ui.settings

import android.content.Context

import org.sydevio.retrogamecollector.R
import org.sydevio.retrogamecollector.coordinator.Preferences
import org.sydevio.retrogamecollector.model.CollectorApp

class SettingsBackgroundActivityViewModel(
    val context: Context,
    val collectorApp: CollectorApp?
) {

    /**
     * didSelect looks rows up by position in this list, so index 0 is AllGames and index 1 is
     * General.
     */
    var switches: List<SwitchModel>

    init {
        switches = listOf(
            SwitchModel(context.getString(R.string.settingsBackgroundHideCounterOnAllGames),
                Preferences.backgroundCounterAllGames(),
                Identifier.AllGames),
            SwitchModel(context.getString(R.string.settingsBackgroundHideCounterEverywhere),
                Preferences.backgroundCounterGeneral(),
                Identifier.General)
        )
    }

    val settingViewModel = SettingViewModel(SettingViewModel.Type.BackgroundCounter, context, collectorApp)

    // OnTap logic

    private fun updateAllGamesSwitch(value: Boolean) {
        Preferences.setBackgroundCounterAllGames(value)

        // turn on or off ui
        val allGamesSwitch = switches.filter { it.identifier == Identifier.AllGames }.firstOrNull()
        allGamesSwitch?.isOn = value
        if (!value) {
            // updateGeneralSwitch(false) saves false and stops there, because it only calls back
            // on true, so the two updaters never loop.
            updateGeneralSwitch(false) // when we disable OnAllGames we also have to switch off OnEverywhere
        }
    }

    private fun updateGeneralSwitch(value: Boolean) {
        Preferences.setBackgroundCounterGeneral(value)

        // turn on or off ui
        switches.filter { it.identifier == Identifier.General }.firstOrNull()?.isOn = value
        if (value) {
            // updateAllGamesSwitch(true) saves true and stops there, because it only calls back on
            // false.
            updateAllGamesSwitch(true) // when we enable OnEverywhere we also have to switch on OnAllGames
        }
    }

    /**
     * An index outside the switches list throws from switches[index].
     */
    fun didSelect(index: Int, value: Boolean) {
        // detect type
        val identifier = switches[index].identifier

        // handle interaction
        when(identifier) {
            Identifier.General -> updateGeneralSwitch(value)
            Identifier.AllGames -> updateAllGamesSwitch(value)
            else -> Unit
        }
    }

    // MARK: - Components

    data class SwitchModel(
        val title: String,
        var isOn: Boolean,
        val identifier: Identifier)

    enum class Identifier {
        AllGames,
        General
    }
}
