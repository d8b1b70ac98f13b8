/*
 * Shows a blocking sync screen for one collector app. The activity reads the app and a follow-up
 * action from its intent. It builds a view model that starts the server sync, and it copies the
 * model's status text into a label. When the model reports that the sync has finished, or the user
 * confirms a forced close, handleAction requests a collection refresh, opens the screen chosen by
 * the action and finishes. onDestroy releases the view model's listeners.
 */
package org.sydevio.retrogamecollector.ui.settings

import android.content.Intent
import android.os.Bundle
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.TextView

import info.hoang8f.widget.FButton

import org.sydevio.retrogamecollector.R
import org.sydevio.retrogamecollector.coordinator.ActivityCoordinator
import org.sydevio.retrogamecollector.coordinator.SessionManager
import org.sydevio.retrogamecollector.model.CollectorApp
import org.sydevio.retrogamecollector.ui.PGBaseActivity
import org.sydevio.retrogamecollector.util.objectFor
import org.sydevio.retrogamecollector.util.notificationevent.SettingChangeNotifier

class SyncingActivity : PGBaseActivity() {
    lateinit var viewModel: SyncingActivityViewModel

    private var didAlreadyLaunch = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_syncing)

        // If either intent extra is missing or has the wrong type, the activity finishes before
        // viewModel is assigned, which is why onDestroy checks isInitialized.
        val collectorApp = this.intent.objectFor(inputCollectorApp) as? CollectorApp ?: run { finish(); return }
        val syncAction = intent.objectFor(intentInputSyncAction) as? SyncingActivityViewModel.Action ?: run { finish(); return }

        // onDidSync is wrapped in runOnUiThread because it navigates and finishes the activity,
        // and the thread of the RxBus event that triggers it is not set here.
        viewModel = SyncingActivityViewModel(collectorApp, this, syncAction,
            onDidSync = { runOnUiThread { handleAction(it) } },
            onDidUpdateStatus = { updateView() }
        )

        findViewById<FButton>(R.id.closeButton).setOnClickListener {
            // The confirmation dialog is only built and shown while the activity is still live.
            if (!this.isDestroyed && !this.isFinishing) {
                viewModel.closeDialog { this.handleAction(viewModel.didSyncAction) }.show()
            }
        }

        updateView()
    }

    override fun onDestroy() {
        if (this::viewModel.isInitialized) {
            viewModel.willDie()
        }

        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        // Returning to this screen after it was already shown closes it
        if (didAlreadyLaunch) {
            finish()
        }
        didAlreadyLaunch = true

        val rotation = AnimationUtils.loadAnimation(this, R.anim.rotate)
        // fillAfter keeps the logo at its final rotation once the animation ends.
        rotation.fillAfter = true

        val imageView = findViewById<ImageView>(R.id.rotatingLogoView)
        imageView.startAnimation(rotation)
    }

    private fun updateView() {
        findViewById<TextView>(R.id.syncStatusLabel).text = viewModel.statusText
    }

    private fun handleAction(action: SyncingActivityViewModel.Action) {
        // The refresh notice goes out before the destroyed check, so it is still sent when this
        // screen is already gone.
        if (SessionManager.sessionActive()) {
            SettingChangeNotifier.didChange(SettingChangeNotifier.SettingChangedNotification.RequireCollectionRefresh, viewModel.collectorApp)
        }
        if (this.isDestroyed) {
            return
        }

        when (action) {
            SyncingActivityViewModel.Action.OpenOverview -> ActivityCoordinator.openOverview(this)
            SyncingActivityViewModel.Action.OpenCollectorApp -> ActivityCoordinator.openCollector(viewModel.collectorApp, this, skipSync = true)
            SyncingActivityViewModel.Action.AccountOverview -> ActivityCoordinator.openAccountOverview(this, viewModel.collectorApp)
            // Close opens nothing, and the activity just finishes below.
            SyncingActivityViewModel.Action.Close -> {}
        }
        finish()
    }

    companion object {
        const val inputCollectorApp = "collectorApp"
        const val intentInputSyncAction = "syncAction"
    }
}
