/*
 * Builds the overview's two hide switches from the current preferences and sends a switch change,
 * identified by its list position, to the matching preference setter. The order of the switch list
 * decides which index means which option. The companion's hideActive reports whether either option
 * is on without needing an instance.
 */
package org.sydevio.retrogamecollector.ui.settings

import android.content.Context
import org.sydevio.retrogamecollector.R
import org.sydevio.retrogamecollector.coordinator.Preferences
import org.sydevio.retrogamecollector.model.CollectorApp

class SettingsOverviewHideConsolesActivityViewModel(
    val context: Context,
    val collectorApp: CollectorApp?
) {

    var switches: List<SwitchModel>

    init {
        val hideOthers =
            SwitchModel(context.getString(R.string.others), Preferences.overviewHidePurchasableConsoles(), Identifier.HideOthers)
        val hideDownloads =
            SwitchModel(context.getString(R.string.availableForDownload), Preferences.overviewHideAvailableForDownload(), Identifier.HideDownloads)
        // Order matters: index 0 is the others switch and index 1 the downloads switch, matching
        // the tags the activity assigns.
        switches = listOf(hideOthers, hideDownloads)
    }

    val settingViewModel = SettingViewModel(SettingViewModel.Type.OverviewHideConsoles, context, collectorApp)

    companion object {
        fun hideActive(): Boolean {
            return Preferences.overviewHidePurchasableConsoles() || Preferences.overviewHideAvailableForDownload()
        }
    }

    fun didSelect(index: Int, value: Boolean) {
        // An index outside 0..1 throws from the list lookup.
        val identifier = switches[index].identifier
        when (identifier) {
            Identifier.HideOthers -> Preferences.setOverviewHidePurchasableConsoles(value)
            Identifier.HideDownloads -> Preferences.setOverviewHideAvailableForDownload(value)
        }
    }

    enum class Identifier { HideOthers, HideDownloads }

    data class SwitchModel(val title: String, var isOn: Boolean, val identifier: Identifier)
}
