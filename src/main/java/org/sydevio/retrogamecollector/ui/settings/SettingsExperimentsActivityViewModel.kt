/*
 * Lists each feature flag marked as a user experiment as a switch, with its description and
 * current state. Every change is written to Preferences at once. Only the Hardware experiment also
 * returns a yes/no dialog, and confirming it leads to the overview screen. onShouldRefresh lets
 * the activity redraw after showLoadingIndicator changes.
 */
package org.sydevio.retrogamecollector.ui.settings

import android.content.Context
import org.sydevio.retrogamecollector.R
import org.sydevio.retrogamecollector.coordinator.ActivityCoordinator
import org.sydevio.retrogamecollector.coordinator.Preferences
import org.sydevio.retrogamecollector.coordinator.SessionManager
import org.sydevio.retrogamecollector.model.CollectorApp
import org.sydevio.retrogamecollector.util.FeatureFlags
import org.sydevio.retrogamecollector.util.PGDialog

class SettingsExperimentsActivityViewModel(val context: Context, val collectorApp: CollectorApp, val onShouldRefresh: () -> Unit) {
    data class SwitchModel(val title: String, var isOn: Boolean, val feature: FeatureFlags.Feature)

    var showLoadingIndicator = false

    var switches: List<SwitchModel> = FeatureFlags.Feature.values().filter { it.userExperiment() }
            .map {
                // A missing description gives an empty title.
                SwitchModel(it.userExperimentDescription(context) ?: "", Preferences.userExperimentAvailable(it), it)
            }

    val settingViewModel = SettingViewModel(SettingViewModel.Type.Experiments, context, collectorApp)

    fun didSelect(index: Int, value: Boolean): PGDialog? {
        val switchModel = switches[index]

        // Written before any dialog is shown, and the dialog's answer never undoes it.
        Preferences.setUserExperimentAvailable(switchModel.feature, value)

        if (switchModel.feature == FeatureFlags.Feature.Hardware) {
            val message = context.getString(R.string.changesExitToOverviewYesNo)

            return PGDialog.yesno(context, "", message) {
                if (value) {
                    // The flag is set before onShouldRefresh so the activity reads true when it
                    // redraws.
                    showLoadingIndicator = true

                    onShouldRefresh()

                    // The overview opens only from the update's completion callback, after the
                    // reference data is refreshed.
                    SessionManager.collectionManager(collectorApp).updateReferenceDB {
                        ActivityCoordinator.openOverview(context)
                    }
                }
                else {
                    ActivityCoordinator.openOverview(context)
                }
            }
        }

        // Other experiments return null, so the activity shows nothing.
        return null
    }
}
