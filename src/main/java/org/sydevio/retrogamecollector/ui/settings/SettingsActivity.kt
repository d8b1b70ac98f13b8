/*
 * Hosts the settings screen for one collector app. It builds a SettingsActivityViewModel, fills
 * the navigation bar from it and lists the settings rows in a RecyclerView whose taps go to
 * handleSelection. Most rows open another settings screen through ActivityCoordinator. The
 * price-update row instead runs an update in place, shows a header while it runs, then refreshes
 * the list and shows an alert. When a child screen returns OK, onActivityResult uses the request
 * code to choose among redrawing the list, announcing that the collection must be re-fetched,
 * re-fetching content and reapplying the theme. A missing collector app or an inactive session
 * restarts the app.
 */
package org.sydevio.retrogamecollector.ui.settings

import android.app.Activity
import android.content.Intent
import android.os.Bundle

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import org.sydevio.retrogamecollector.R
import org.sydevio.retrogamecollector.coordinator.ActivityCoordinator
import org.sydevio.retrogamecollector.coordinator.GlobalSessionManager
import org.sydevio.retrogamecollector.coordinator.SessionManager
import org.sydevio.retrogamecollector.model.CollectorApp
import org.sydevio.retrogamecollector.ui.PGBaseActivity
import org.sydevio.retrogamecollector.ui.components.PGNavigationBarView
import org.sydevio.retrogamecollector.ui.settings.SettingViewModel.Type
import org.sydevio.retrogamecollector.util.notificationevent.SettingChangeNotifier
import org.sydevio.retrogamecollector.util.objectFor

class SettingsActivity : PGBaseActivity() {

    /* Constants */

    companion object {
        /**
         * Intent extra key under which callers must pass the CollectorApp. onCreate restarts the
         * app when this extra is missing.
         */
        const val inputCollectorApp = "collectorApp"
    }

    /* Lifecycle */

    lateinit var viewModel: SettingsActivityViewModel

    /**
     * Runs on every resume, so coming back to this screen after the session has ended restarts the
     * app instead of staying here.
     */
    override fun onResume() {
        super.onResume()

        if (! SessionManager.sessionActive()) {
            ActivityCoordinator.appRestart(this)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.settings_activity)

        // as? gives null both when the extra is absent and when it is not a CollectorApp, and both
        // cases take the restart path below.
        val collectorApp = intent.objectFor(inputCollectorApp) as? CollectorApp

        if (collectorApp == null) {
            ActivityCoordinator.appRestart(this)
            // Returning here leaves viewModel unassigned, so nothing below may run in this case.
            return
        }

        this.viewModel = SettingsActivityViewModel(this, collectorApp)

        /* Navigation bar */

        val navigationBar = findViewById<PGNavigationBarView>(R.id.navigationBar)
        navigationBar.configure(this.viewModel.headerTitle, null, null, this.viewModel.headerDescription, this.viewModel.headerIcon)

        /* RecyclerView */

        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(this)

        // Each tapped row's Type is passed through this callback to handleSelection.
        val adapter = this.viewModel.adapter { type -> this.handleSelection(type) }
        findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Child screens that end without RESULT_OK leave everything unchanged.
        if (resultCode != Activity.RESULT_OK) {
            return
        }

        // Codes for screens whose changes alter text shown in the rows, so only the list needs
        // redrawing.
        val requiresUpdate = listOf(ActivityCoordinator.settingsCurrencyResultCode, ActivityCoordinator.settingsRegionCode)
        // Codes for screens whose changes alter what the collection contains. The checks below run
        // independently, so one code can trigger several actions: settingsRegionCode, for example,
        // both redraws the list and re-fetches content.
        val changesRequireCollectionRefresh = listOf(ActivityCoordinator.settingsCollectionRulesResultCode, ActivityCoordinator.settingsCollectionValueSourceResultCode, ActivityCoordinator.settingsExcludeCode)

        // internal requests
        if (changesRequireCollectionRefresh.contains(requestCode)) {
            // re-fetch content for selected sources / platform
            SettingChangeNotifier.didChange(SettingChangeNotifier.SettingChangedNotification.RequireCollectionRefresh, this.viewModel.collectorApp)
        }

        // reload view for selected setting
        if (requiresUpdate.contains(requestCode)) {
            this.refreshView()
        }

        if (requestCode == ActivityCoordinator.settingsRegionCode) {
            // A region change also re-fetches this app's collection content directly, passing true
            // and an empty completion.
            SessionManager.collectionManager(this.viewModel.collectorApp).fetchAndUpdateContent(true) { }
        }

        if (requestCode == ActivityCoordinator.settingsThemeCode) {
            // Ensure the correct theme is restored
            GlobalSessionManager.refreshTheme(this)
        }
    }

    /**
     * Called through the adapter callback set in onCreate. A row that opens a child screen gets
     * its effects applied later, in onActivityResult, once that screen returns.
     */
    fun handleSelection(type: SettingViewModel.Type) {
        when (type) {
            Type.Cover -> {
                ActivityCoordinator.openSettingsCover(this, this.viewModel.collectorApp)
            }

            Type.CollectionTabSettings -> {
                ActivityCoordinator.openSettingsCollectionRules(this, this.viewModel.collectorApp)
            }

            Type.Currency -> {
                ActivityCoordinator.openSettingsCurrency(this, true)
            }

            Type.Ebay -> {
                ActivityCoordinator.openSettingsRegion(this)
            }

            // The only row handled without leaving this screen: a header is shown while the view
            // model requests the pricing update.
            Type.PriceUpdate -> {
                val navigationBar = findViewById<PGNavigationBarView>(R.id.navigationBar)
                navigationBar.showHeader(this.viewModel.priceUpdateHeaderText, true)

                this.viewModel.requestPricingUpdate { finished ->
                    this.runOnUiThread {
                        this.didFinishPriceUpdate(finished)
                    }
                }
            }

            Type.Theme -> {
                ActivityCoordinator.openSettingsTheme(this)
            }

            Type.Wanted -> {
                ActivityCoordinator.openSettingsWantedValue(this, this.viewModel.collectorApp)
            }

            Type.Exclude -> {
                ActivityCoordinator.openSettingsExclude(this, this.viewModel.collectorApp)
            }

            Type.Maintenance -> {
                ActivityCoordinator.openSettingsMaintenance(this, this.viewModel.collectorApp)
            }

            Type.Experiments -> {
                ActivityCoordinator.openSettingsExperiments(this, this.viewModel.collectorApp)
            }

            Type.Graph -> {
                ActivityCoordinator.openSettingsGraph(this)
            }

            Type.BackgroundCounter -> {
                ActivityCoordinator.openSettingsBackground(this)
            }

            else -> {}
        }
    }

    private fun didFinishPriceUpdate(success: Boolean) {
        // The list is refreshed and the header hidden on both success and failure. Only the
        // alert's content depends on success.
        this.refreshView()

        this.viewModel.priceUpdateAlertFor(success).show()

        val navigationBar = findViewById<PGNavigationBarView>(R.id.navigationBar)
        navigationBar.hideHeader()
    }

    private fun refreshView() {
        // This is a hard cast, so it throws unless the adapter set in onCreate is a
        // SettingsActivityRecyclerAdapter. The refresh itself is handed to the view model.
        val adapter = findViewById<RecyclerView>(R.id.recyclerView).adapter as SettingsActivityRecyclerAdapter

        this.viewModel.refresh(adapter)
    }
}
