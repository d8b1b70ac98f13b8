/*
 * Holds the region choices in the order of Region.values(), exposes their display names as form
 * entries and saves the region at a given position as the preference.
 */
package org.sydevio.retrogamecollector.ui.settings

import android.content.Context
import org.sydevio.retrogamecollector.coordinator.Preferences
import org.sydevio.retrogamecollector.model.CollectorApp
import org.sydevio.retrogamecollector.model.Region

class SettingsRegionActivityViewModel(
    val context: Context,
    val collectorApp: CollectorApp?
) {

    private val regions = Region.values()

    val settingViewModel = SettingViewModel(SettingViewModel.Type.Ebay, context, collectorApp)

    /**
     * Built from regions in the same order, so a form position equals a regions index.
     */
    val formElements: List<FormElement> = regions.map { region -> FormElement.Region(region.regionName()) }

    fun didSelect(index: Int) {
        Preferences.setRegion(regions[index])
    }

    sealed class FormElement(val title: String) {
        class Region(title: String) : FormElement(title)
    }
}
