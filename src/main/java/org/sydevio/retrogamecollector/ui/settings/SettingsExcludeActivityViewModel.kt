/*
 * Builds one on/off switch per collection list, turned on when that list's id is among the
 * excluded ids read from Preferences. Whenever a switch changes, it writes the complete set of
 * switched-on ids back to Preferences.
 */
package org.sydevio.retrogamecollector.ui.settings

import android.content.Context
import org.sydevio.retrogamecollector.coordinator.Preferences
import org.sydevio.retrogamecollector.coordinator.SessionManager
import org.sydevio.retrogamecollector.model.CollectorApp

class SettingsExcludeActivityViewModel(val context: Context, val collectorApp: CollectorApp) {
    data class SwitchModel(val title: String, var isOn: Boolean, val identifier: Int)

    /**
     * A null result from Preferences counts as no lists excluded.
     */
    private val excludedListIds = Preferences.excludedLists(collectorApp) ?: listOf()

    var switches: List<SwitchModel> = SessionManager.collectionManager(collectorApp).lists
            .map { SwitchModel(it.name, excludedListIds.contains(it.listId), it.listId) }

    val settingViewModel = SettingViewModel(SettingViewModel.Type.Exclude, context, collectorApp)

    fun didSelect(index: Int, value: Boolean) {
        switches[index].isOn = value

        // The stored value is rebuilt from all switches, not only the changed one, so it replaces
        // the earlier list; switches for ids 3, 5 and 8 with 3 and 8 on store [3, 8].
        val excludedLists = switches.filter { it.isOn }.map { it.identifier }

        Preferences.setExcludedLists(excludedLists, collectorApp)
    }
}
