/*
 * Holds the maintenance actions for one CollectorApp and runs them on request. didSelect maps a
 * button position to an Identifier and asks it for a yes/no warning dialog wired to executeAction.
 * It shows that dialog, or runs the action at once when there is none. Most actions go through the
 * session's collection manager or Preferences and then return to the overview through
 * ActivityCoordinator. Diagnostic export instead calls the callback the activity supplied.
 */
package org.sydevio.retrogamecollector.ui.settings

import android.content.Context
import org.sydevio.retrogamecollector.coordinator.ActivityCoordinator
import org.sydevio.retrogamecollector.coordinator.Preferences
import org.sydevio.retrogamecollector.coordinator.SessionManager
import org.sydevio.retrogamecollector.datasource.clearResourceDirectory
import org.sydevio.retrogamecollector.model.CollectorApp
import org.sydevio.retrogamecollector.util.PGDialog
import org.sydevio.retrogamecollector.R

class SettingsMaintenanceActivityViewModel(val context: Context, val collectorApp: CollectorApp, val onRequestDiagnosticExport: () -> Unit) {

    enum class Identifier {
        FactoryReset, DBMaintenance, ResetResources, DownloadCovers, DiagnosticExport;

        fun title(context: Context): String {
            return when (this) {
                FactoryReset -> { context.getString(R.string.factoryReset) }
                Identifier.DBMaintenance -> { context.getString(R.string.performDBMaintenance) }
                Identifier.ResetResources -> { context.getString(R.string.resetResources) }
                Identifier.DownloadCovers -> { context.getString(R.string.coversRedownload) }
                // A literal rather than a string resource, so this label is not localized.
                DiagnosticExport -> { "Diagnostic Export" }
            }
        }

        /**
         * Returns null only for DiagnosticExport, which didSelect takes to mean run without
         * asking; for every other case, action is what the dialog runs.
         */
        fun warningDialog(context: Context, action: () -> Unit): PGDialog? {
            return when (this) {
                Identifier.FactoryReset -> { PGDialog.yesno(context, title(context), context.getString(R.string.dataLossWarning), true, action) }
                Identifier.DBMaintenance -> { PGDialog.yesno(context, title(context), context.getString(R.string.runWarning), true, action) }
                Identifier.ResetResources -> { PGDialog.yesno(context, title(context), context.getString(R.string.coversResetWarning), true, action) }
                Identifier.DownloadCovers -> { PGDialog.yesno(context, title(context), context.getString(R.string.coversRedownloadWarning), true, action) }
                Identifier.DiagnosticExport -> { null }
            }
        }
    }

    /**
     * This order sets both the button order and the meaning of each position in didSelect. It
     * differs from the enum order: position 2 is DownloadCovers and position 3 is ResetResources.
     */
    var identifiers = listOf(Identifier.FactoryReset, Identifier.DBMaintenance, Identifier.DownloadCovers, Identifier.ResetResources, Identifier.DiagnosticExport)

    fun didSelect(position: Int) {
        // A position outside 0 to 4 throws IndexOutOfBoundsException.
        val identifier = identifiers[position]
        val warningDialog = identifier.warningDialog(this.context) { executeAction(identifier) }
        if (warningDialog != null) {
            warningDialog.show()
        } else {
            executeAction(identifier)
        }
    }

    /**
     * FactoryReset and DBMaintenance open the overview only from the completion lambda given to
     * the collection manager. DownloadCovers and ResetResources do their work and then open the
     * overview right away.
     */
    private fun executeAction(identifier: Identifier) {
        when (identifier) {
            Identifier.FactoryReset -> { SessionManager.collectionManager(collectorApp).factoryReset { ActivityCoordinator.openOverview(this.context) } }
            Identifier.DBMaintenance -> { SessionManager.collectionManager(collectorApp).databaseMaintenance { ActivityCoordinator.openOverview(this.context) } }
            Identifier.DownloadCovers -> { Preferences.setRedownloadCovers(true, collectorApp); ActivityCoordinator.openOverview(this.context) }
            Identifier.ResetResources -> { clearResourceDirectory(collectorApp); ActivityCoordinator.openOverview(this.context) }
            // Delegates to the activity's backup lambda and does not open the overview.
            Identifier.DiagnosticExport -> { onRequestDiagnosticExport() }
        }
    }

    val settingViewModel: SettingViewModel

    init {
        // Built in init with the Maintenance type; the activity passes it whole to the navigation
        // bar's configure.
        this.settingViewModel = SettingViewModel(SettingViewModel.Type.Maintenance, this.context, collectorApp)
    }
}
