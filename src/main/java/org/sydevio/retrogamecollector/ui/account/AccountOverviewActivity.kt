/*
 * Shows the account overview: a header, a list of action rows, a logout button and an inline
 * nickname editor. onCreate reads an optional collector app from the intent, builds the view
 * model, and wires every control; row taps reach handleSelection through the adapter callback. The
 * nickname field's visibility and the description text always come from view model state through
 * updateView, which runs after each change. onResume closes the screen once the user is no longer
 * logged in.
 */
package org.sydevio.retrogamecollector.ui.account

import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import info.hoang8f.widget.FButton
import org.sydevio.retrogamecollector.R
import org.sydevio.retrogamecollector.coordinator.ActivityCoordinator
import org.sydevio.retrogamecollector.coordinator.LoginCoordinator
import org.sydevio.retrogamecollector.model.CollectorApp
import org.sydevio.retrogamecollector.ui.PGBaseActivity
import org.sydevio.retrogamecollector.ui.components.PGNavigationBarView
import org.sydevio.retrogamecollector.ui.settings.SyncingActivityViewModel
import org.sydevio.retrogamecollector.util.hideKeyboard
import org.sydevio.retrogamecollector.util.objectFor

class AccountOverviewActivity: PGBaseActivity() {

    lateinit var viewModel: AccountOverviewModel
    private var collectorApp: CollectorApp? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The safe cast yields null when the extra is missing or has another type; the screen
        // still opens, but the Sync row then shows a dialog instead.
        collectorApp = this.intent.objectFor(inputCollectorApp) as? CollectorApp ?: null
        setContentView(R.layout.activity_account_overview)

        viewModel = AccountOverviewModel(this, collectorApp)

        findViewById<PGNavigationBarView>(R.id.navigationBar).configure(viewModel.headerTitle, description = viewModel.headerDescription, icon = viewModel.headerIcon)

        findViewById<RecyclerView>(R.id.recyclerView).let { recyclerView ->
            recyclerView.layoutManager = LinearLayoutManager(this)
            // The adapter hands back the tapped row's Type, so the activity never deals with row
            // positions.
            val adapter = viewModel.adapter { selectedCase ->
                handleSelection(selectedCase)
            }
            recyclerView.adapter = adapter
        }

        findViewById<FButton>(R.id.closeButton).setOnClickListener {
            // Logout and finish sit in the lambda given to closeDialog, which decides when they
            // run; show() only displays the dialog.
            viewModel.closeDialog {
                viewModel.didTapLogout()
                finish()
            }.show()
        }

        findViewById<TextView>(R.id.nickNameDescriptionField).setOnClickListener {
            // Tapping the description changes view model state, and updateView then reads
            // editNickNamePossible again to show or hide the field.
            viewModel.didTapNickNameDescriptionField()
            updateView()
        }
        // Returning false leaves the editor action unconsumed, so the system's default handling of
        // the action still applies.
        findViewById<EditText>(R.id.nickNameTextField).setOnEditorActionListener { view, actionId, keyEvent ->
            viewModel.didUpdateNickName(findViewById<EditText>(R.id.nickNameTextField).text.toString())
            findViewById<EditText>(R.id.nickNameTextField).visibility = View.GONE
            // updateView sets visibility again from editNickNamePossible, so the final state
            // depends on what didUpdateNickName left behind.
            updateView()
            hideKeyboard(this, view); return@setOnEditorActionListener false
        }
        updateView()
    }

    fun handleSelection(type: AccountOverviewCellViewModel.Type) {
        when (type) {
            AccountOverviewCellViewModel.Type.Webpage -> ActivityCoordinator.openAccountCollectionInfo(this, this.collectorApp)
            AccountOverviewCellViewModel.Type.Banner -> {
                ActivityCoordinator.openAccountBanner(this)
            }
            // Syncing needs a collector app; without one the user gets a dialog instead of the
            // syncing screen.
            AccountOverviewCellViewModel.Type.Sync -> {
                if (viewModel.collectorApp != null) {
                    viewModel.collectorApp?.let { collectorApp ->
                        ActivityCoordinator.openSyncingActivity(this, SyncingActivityViewModel.Action.Close, collectorApp)
                    }
                } else {
                    viewModel.cannotSyncDialog().show()
                }
            }
        }
    }

    private fun updateView() {
        findViewById<EditText>(R.id.nickNameTextField).visibility = if (viewModel.editNickNamePossible) View.VISIBLE else View.GONE
        findViewById<TextView>(R.id.nickNameDescriptionField).text = viewModel.nickNameDescriptionText()
    }

    override fun onResume() {
        super.onResume()
        // Checked on every resume, so coming back to this screen after a logout closes it.
        if (!LoginCoordinator.userLoggedIn()) {
            finish()
        }
    }

    companion object {
        /**
         * Intent extra key under which callers pass the collector app.
         */
        const val inputCollectorApp = "collectorApp"
    }
}
