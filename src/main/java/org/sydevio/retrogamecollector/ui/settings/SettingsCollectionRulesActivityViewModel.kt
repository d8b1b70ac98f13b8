/*
 * Holds the three per-app collection rule switches, each read from Preferences for the given
 * CollectorApp when constructed. didSelect finds the tapped row's identifier by index and writes
 * the new value to the matching per-app preference. It does not change isOn in the list.
 */
package org.sydevio.retrogamecollector.ui.settings

import android.content.Context

import org.sydevio.retrogamecollector.R
import org.sydevio.retrogamecollector.coordinator.Preferences
import org.sydevio.retrogamecollector.model.CollectorApp

class SettingsCollectionRulesActivityViewModel(
    val context: Context,
    val collectorApp: CollectorApp
) {

    /**
     * List order sets the row index: 0 game, 1 manual, 2 box.
     */
    var switches: List<SwitchModel>

    init {
        switches = listOf(
            SwitchModel(context.getString(R.string.settingsCollectionRequireGame),
                Preferences.collectionListRequiresGame(collectorApp),
                Identifier.OwnedOnlyIfCartIsAvailable),
            SwitchModel(context.getString(R.string.settingsCollectionRequireManual),
                Preferences.collectionListRequiresManual(collectorApp),
                Identifier.OwnedOnlyIfManualIsAvailable),
            SwitchModel(context.getString(R.string.settingsCollectionRequireBox),
                Preferences.collectionListRequiresBox(collectorApp),
                Identifier.OwnedOnlyIfBoxIsAvailable)
        )
    }

    val settingViewModel = SettingViewModel(SettingViewModel.Type.CollectionTabSettings, context, collectorApp)

    // OnTap logic

    fun didSelect(index: Int, value: Boolean) {
        // detect type
        val identifier = switches[index].identifier

        // handle interaction
        when(identifier) {
            // Each setter gets collectorApp, so the rule is stored for that app only.
            Identifier.OwnedOnlyIfCartIsAvailable -> Preferences.setCollectionListRequiresGame(value, collectorApp)
            Identifier.OwnedOnlyIfManualIsAvailable -> Preferences.setCollectionListRequiresManual(value, collectorApp)
            Identifier.OwnedOnlyIfBoxIsAvailable -> Preferences.setCollectionListRequiresBox(value, collectorApp)
            else -> Unit
        }
    }

    // Components

    data class SwitchModel(
        val title: String,
        var isOn: Boolean,
        val identifier: Identifier)

    /**
     * didSelect matches on identifier and not on the enum's ordinal, so the enum order does not
     * have to match the list order.
     */
    enum class Identifier {
        OwnedOnlyIfManualIsAvailable,
        OwnedOnlyIfBoxIsAvailable,
        OwnedOnlyIfCartIsAvailable
    }
}
