/*
 * Runs as a startup routing step on every onStart. It registers the icon fonts, sets up the
 * download manager, applies stored-preference migrations and resets, and builds the collection
 * managers. It then opens either the last opened collector or the overview. Collection managers
 * are set up before either navigation call.
 */
package org.sydevio.retrogamecollector.coordinator

import com.joanzapata.iconify.Iconify
import com.joanzapata.iconify.fonts.FontAwesomeModule
import com.joanzapata.iconify.fonts.MaterialModule
import org.sydevio.retrogamecollector.R
import org.sydevio.retrogamecollector.datasource.CollectorAppDatasource
import org.sydevio.retrogamecollector.datasource.FileManager
import org.sydevio.retrogamecollector.model.CollectorApp
import org.sydevio.retrogamecollector.model.CollectorAppType
import org.sydevio.retrogamecollector.model.Region
import org.sydevio.retrogamecollector.ui.PGBaseActivity

class MainActivity : PGBaseActivity() {

    /**
     * Kept per instance, so setup runs once per activity object even if onStart repeats; a new
     * instance runs it again.
     */
    private var didSetupDownloadManager = false

    override fun onStart() {
        super.onStart()

        // Both icon modules are registered again on every start.
        Iconify.with(FontAwesomeModule())
        Iconify.with(MaterialModule())

        if (!didSetupDownloadManager) {
            DownloadManager.setup(this)
            didSetupDownloadManager = true
        }

        Preferences.migrateIfNeeded()

        // The default region is applied only until a region has been selected.
        if (!Preferences.regionDefaultSelected()) {
            Region.setDefaultRegion(this)
        }

        val collectorApps = CollectorAppDatasource.availableApps()

        if (!Preferences.fixV20230714()) {
            Preferences.setFixV20230714(true)
        }

        // Reset the reference DB update flag for DUMMY apps
        val dummyApps: List<CollectorApp> = collectorApps.filter { it.appType == CollectorAppType.DUMMY }
        // This runs on every start, so each DUMMY app is always marked as not having updated its
        // reference DB.
        for (dummyApp in dummyApps) {
            Preferences.setDidUpdateReferenceDB(false, dummyApp)
        }

        /**
         * Migration code, marks all consoles whose resource directory already exists
         * as having hires covers
         */
        if (!Preferences.fixV20230802()) {
            // The flag is set after the loop, so this marking runs only once.
            for (app in collectorApps.filter { FileManager.resourceDirectoryExistsFor(it) }) {
                Preferences.setHasHiResCovers(true, app)
            }
            Preferences.setFixV20230802(true)
        }

        /**
         * Reset the cover download attempts after an app update
         */
        if (Preferences.didUpdateApp()) {
            // Every app gets 5 attempts again on each start while didUpdateApp reports true.
            for (app in collectorApps) {
                Preferences.setRemainingCoverDownloadAttempts(5, app)
            }
        }

        // This is null when no console is stored or the stored identifier matches no available
        // app.
        val lastOpenedCollectorApp = collectorApps.find { it.identifier == Preferences.lastOpenedConsole() }

        SessionManager.setupCollectionManagers(collectorApps)

        if (lastOpenedCollectorApp == null) {
            if (!Preferences.didShowWelcomeMessage()) {
                // The welcome text is queued only on the first run with no console ever opened,
                // and the flag stops it from being queued again.
                if (Preferences.lastOpenedConsoleNoReset() == null) {
                    Preferences.setDidShowWelcomeMessage(true)
                    Preferences.setStartupMessage(
                        getString(R.string.startupWelcomeTextIntro) + getString(R.string.startupWelcomeTextSuffix)
                    )
                }
            }

            ActivityCoordinator.openOverview(this)
        }
        else {
            ActivityCoordinator.openCollector(lastOpenedCollectorApp, this, false)
        }
    }
}
