/*
 * Runs the main overview screen: a list of collections in a RecyclerView, a chart fragment, an
 * inline search mode, a popup menu of actions, in-app billing and a Flutter channel for backup and
 * restore. The view model is built in onCreate with callbacks that it calls to refresh the screen,
 * filter the list, set titles, show dialogs and open other screens. refreshView reads the view
 * model's state (searchActive, activityIndicatorText, startupMessageDialog) and shows or hides
 * views to match. The view model must be assigned before any listener or refreshView runs, and the
 * billing manager is bound in onResume and unbound in onPause.
 */
package org.sydevio.retrogamecollector.ui.overview

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.joanzapata.iconify.widget.IconButton
import info.hoang8f.widget.FButton
import io.flutter.plugin.common.MethodChannel
import org.sydevio.retrogamecollector.R
import org.sydevio.retrogamecollector.coordinator.ActivityCoordinator
import org.sydevio.retrogamecollector.coordinator.CollectorApplication
import org.sydevio.retrogamecollector.coordinator.LoginCoordinator
import org.sydevio.retrogamecollector.coordinator.Preferences
import org.sydevio.retrogamecollector.coordinator.SessionManager
import org.sydevio.retrogamecollector.datasource.BackupManager
import org.sydevio.retrogamecollector.datasource.CollectorAppDatasource
import org.sydevio.retrogamecollector.datasource.FlutterStandaloneCommunicatorProtocol
import org.sydevio.retrogamecollector.datasource.SortingCommunicator
import org.sydevio.retrogamecollector.ui.components.GeneralDialog
import org.sydevio.retrogamecollector.ui.components.PopupMenu
import org.sydevio.retrogamecollector.ui.components.SimpleView
import org.sydevio.retrogamecollector.ui.components.flutter.FlutterStandaloneActivity
import org.sydevio.retrogamecollector.ui.globallist.GlobalListViewModel
import org.sydevio.retrogamecollector.util.OverViewPopupViewModel
import org.sydevio.retrogamecollector.util.PGDialog
import org.sydevio.retrogamecollector.util.PGPopupMenu
import org.sydevio.retrogamecollector.util.SafetyChecker
import org.sydevio.retrogamecollector.util.hideKeyboard
import org.sydevio.retrogamecollector.util.showKeyboard
import org.sydevio.retrogamecollector.util.keyboard.KeyboardVisibilityEvent
import org.sydevio.retrogamecollector.util.keyboard.KeyboardVisibilityEventListener

class OverviewActivity :
    AppCompatActivity(),
    PGBillingManagerDelegate,
    FlutterStandaloneCommunicatorProtocol {

    /**
     * Lazy, so the button lookup runs on first use, after setContentView has inflated the layout.
     */
    private val popupMenu: PopupMenu by lazy {
        val button = findViewById<IconButton>(R.id.menuButton)
        PopupMenu(this, button)
    }
    lateinit var viewModel: OverviewActivityViewModel

    /**
     * Built with the application context when the activity is constructed; it is bound and unbound
     * with the activity's foreground lifetime in onResume and onPause.
     */
    val billingManager = PGBillingManager(CollectorApplication.appContext())

    /**
     * Created on first use in startFlutterSession; the Dart side must open a channel with the same
     * name on the same engine to exchange calls.
     */
    private val backupMessageChannel: MethodChannel by lazy {
        val engine = FlutterStandaloneActivity.flutterEngine(this)
        val channelName = "org.sydevio.fluttertalk.backupview"
        MethodChannel(engine.dartExecutor, channelName)
    }

    /**
     * Activity creation and lifecycle
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must come before every findViewById below, which would otherwise return null.
        setContentView(R.layout.overview_activity)

        /**
         * View model initialization
         */
        viewModel = OverviewActivityViewModel(
            this,
                {
                    // Wrapped in runOnUiThread so the view model may request a full refresh, which
                    // rebuilds the adapter, from a background thread.
                    runOnUiThread {
                        refreshView()
                    }
                },
                { query ->
                    val adapter = findViewById<RecyclerView>(R.id.recyclerView).adapter
                    (adapter as? OverviewConsoleAdapter)?.search(query)
                    // Filters the adapter already attached instead of building a new one; the
                    // refresh below passes updateAdapter = false so this filtered adapter is not
                    // replaced by a fresh, unfiltered one.
                    findViewById<RecyclerView>(R.id.recyclerView).adapter?.notifyDataSetChanged()

                    runOnUiThread {
                        refreshView(updateAdapter = false)
                    }
                },
                { title, subtitle ->
                    findViewById<TextView>(R.id.titleLabel).text = title
                    // Sets the header labels; refreshView hides both while search is active.
                    findViewById<TextView>(R.id.subtitleLabel).text = subtitle
                },
                {
                    runOnUiThread {
                        // The dialog is shown only while the activity is alive, since attaching a
                        // dialog to a finishing or destroyed activity's window fails.
                        if (!isFinishing && !isDestroyed) {
                            it.show()

                            refreshView()
                        }
                    }
                },
                { contentItem ->
                    when (contentItem) {
                        is OverviewFavoritesBarViewModel.ContentItem.AuctionWatch -> ActivityCoordinator.openAuctionWatch(this, false)
                        is OverviewFavoritesBarViewModel.ContentItem.Console -> ActivityCoordinator.openCollector(contentItem.console, this, true)
                        is OverviewFavoritesBarViewModel.ContentItem.Market -> ActivityCoordinator.openMarket(this)
                        is OverviewFavoritesBarViewModel.ContentItem.RetroGameDaily -> ActivityCoordinator.openRetroGameDaily(this)
                        is OverviewFavoritesBarViewModel.ContentItem.Edit -> {
                            // The sorting screen reports the new order through this communicator,
                            // which hands it to the favorites bar view model.
                            val communicator = SortingCommunicator(this) { newSortingList ->
                                OverviewFavoritesBarViewModel.handleSortingUpdate(newSortingList)
                            }
                            ActivityCoordinator.openFavoritesBarSorting(this, communicator, SortingCommunicator.Identifier.OverviewFavorites, contentItem.sortingListItems)
                        }
                    }
                },
            {
                // Hides the keyboard first, then opens global search with whatever is currently
                // typed in the search field.
                hideKeyboard(this, findViewById(R.id.searchField))
                ActivityCoordinator.openGlobalSearch(this, findViewById<EditText>(R.id.searchField)?.text.toString())
            },
                {
                    // Opens the list of owned items; when it returns RESULT_OK with the matching
                    // request code, onActivityResult refreshes this screen.
                    ActivityCoordinator.openGlobalList(this, GlobalListViewModel.ListType.Owned, null)
                },
                {
                    // Same flow as the favorites Edit item, but the new order goes to the widgets
                    // view model under the OverviewWidgets identifier.
                    val communicator = SortingCommunicator(this) { newSortingList ->
                        OverviewWidgetsViewModel.handleSortingUpdate(newSortingList)
                    }
                    ActivityCoordinator.openFavoritesBarSorting(this, communicator, SortingCommunicator.Identifier.OverviewWidgets, it)
                }
        )

        /**
         * Setting up views
         */
        findViewById<TextView>(R.id.appNameLabel).text = viewModel.appName

        // A new popup view model is built on every tap, so the login state and the items offered
        // reflect the moment of the tap.
        findViewById<IconButton>(R.id.menuButton).setOnClickListener { _ ->
            val userLoggedIn = LoginCoordinator.userLoggedIn()
            val popupViewModel = OverViewPopupViewModel.popupViewModel(this, userLoggedIn) { selectedItem ->
                when (selectedItem) {
                    OverViewPopupViewModel.ItemIdentifier.Login -> LoginCoordinator.start(this, null)
                    OverViewPopupViewModel.ItemIdentifier.Currency -> ActivityCoordinator.openSettingsCurrency(this, true)
                    OverViewPopupViewModel.ItemIdentifier.HideConsoles -> ActivityCoordinator.openSettingsOverviewHideConsoles(this)
                    OverViewPopupViewModel.ItemIdentifier.RetroGameDaily -> ActivityCoordinator.openRetroGameDaily(this)
                    OverViewPopupViewModel.ItemIdentifier.Market -> ActivityCoordinator.openMarket(this)
                    OverViewPopupViewModel.ItemIdentifier.ReleaseYear -> ActivityCoordinator.openReleaseYearOverview(this)
                    OverViewPopupViewModel.ItemIdentifier.UpdateTotals -> {
                        // Scrolls the list back to its first row, then asks the view model to
                        // recompute the totals.
                        findViewById<RecyclerView>(R.id.recyclerView).scrollToPosition(0)
                        viewModel.updateTotals()
                    }
                    OverViewPopupViewModel.ItemIdentifier.HelpAndInfo -> GeneralDialog.helpDialog(this, null).show()
                    OverViewPopupViewModel.ItemIdentifier.Banner -> ActivityCoordinator.openAccountBanner(this)
                    OverViewPopupViewModel.ItemIdentifier.CustomCollection -> ActivityCoordinator.openEditCustomConsole(this, null, null)
                    OverViewPopupViewModel.ItemIdentifier.BackupRestore -> ActivityCoordinator.openBackupRestore(this, this)
                    OverViewPopupViewModel.ItemIdentifier.PersonalWebPage -> ActivityCoordinator.openAccountCollectionInfo(this, null)
                    // On success a confirmation dialog is shown and the screen refreshed so
                    // unlocked content appears; on failure only a dialog is shown.
                    OverViewPopupViewModel.ItemIdentifier.RestorePurchases -> viewModel.restorePurchases(billingManager) { success ->
                        if (success) {
                            PGDialog.ok(this, getString(R.string.success), getString(R.string.purchaseRestored)).show()
                            refreshView()
                        } else {
                            PGDialog.ok(this, getString(R.string.cancelled), getString(R.string.unableToRestore)).show()
                        }
                    }
                    else -> {}
                }
            }
            PGPopupMenu(popupViewModel).show(this)
        }
        findViewById<LinearLayout>(R.id.sortingContainer).setOnClickListener {
            ActivityCoordinator.openOverviewSorting(this)
        }
        // The view model toggles search; if search is now on, the field takes focus and the
        // keyboard opens, and the focus listener below keeps searchActive in step.
        findViewById<IconButton>(R.id.searchButton).setOnClickListener {
            viewModel.didTapSearch()

            if (viewModel.searchActive) {
                findViewById<EditText>(R.id.searchField).requestFocus()
                showKeyboard(this)
            }
        }
        // searchActive follows the field's focus; losing focus clears the text and resets the
        // filter with a null query.
        findViewById<EditText>(R.id.searchField).setOnFocusChangeListener { _, hasFocus ->
            viewModel.searchActive = hasFocus
            if (!viewModel.searchActive) {
                findViewById<EditText>(R.id.searchField).setText(null)
                viewModel.didRequestSearch(null)
            }
        }
        findViewById<EditText>(R.id.searchField).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Hides the keyboard whenever the field becomes empty, even when search is
                // inactive, for example after setText(null) in the focus listener.
                if (s?.toString()?.isEmpty() == true) {
                    hideKeyboard(this@OverviewActivity, findViewById(R.id.searchField))
                }

                // Stops text changes made while search is off, such as the setText(null) above,
                // from reaching the view model as queries.
                if (!viewModel.searchActive) {
                    return
                }

                viewModel.didRequestSearch(s?.toString())
            }
        })
        // Hides the keyboard, then opens global search with the current field text, as the view
        // model's global search callback also does.
        findViewById<FButton>(R.id.searchGlobalButton).setOnClickListener {
            hideKeyboard(this, findViewById(R.id.searchField))
            ActivityCoordinator.openGlobalSearch(this, findViewById<EditText>(R.id.searchField)?.text.toString())
        }

        /*
         * Keyboard visibility detection to end searching
         */
        KeyboardVisibilityEvent.setEventListener(this, object : KeyboardVisibilityEventListener {
            override fun onVisibilityChanged(isOpen: Boolean) {
                // When the keyboard closes during a search, the filter is reset with a null query;
                // searchActive itself is left unchanged.
                if (!isOpen) {
                    // keyboard closed

                    if (viewModel.searchActive) {
                        viewModel.didRequestSearch(null)
                    }
                }
            }
        })

        /**
         * RecyclerView set up
         */
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(this)

        // First render, after the layout manager is set, so the adapter from the view model has a
        // layout to draw into.
        refreshView()
    }

    override fun onResume() {
        super.onResume()

        // Ends any open collector session and clears the pending refresh flags and the last opened
        // console before the view is refreshed below.
        if (SessionManager.sessionActive()) {
            SessionManager.endCollectorAppSession()
        }
        SessionManager.clearCollectionManagersNeedingRefresh()

        Preferences.clearLastOpenedConsole()

        refreshView()

        // Binding again on every resume pairs with the unbind in onPause, so billing callbacks
        // arrive while the screen is in front.
        billingManager.bind(this)

        SafetyChecker.check(this)
    }

    override fun onPause() {
        super.onPause()

        billingManager.unbind()
    }

    /**
     * Handling of activity results
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Any result other than RESULT_OK is ignored; each of the four known request codes causes
        // a full refresh, and any other code does nothing.
        if (resultCode != Activity.RESULT_OK) {
            return
        }

        if (requestCode == ActivityCoordinator.settingsCurrencyResultCode) {
            refreshView()
        }

        if (requestCode == ActivityCoordinator.overviewSortingResultCode) {
            refreshView()
        }

        if (requestCode == ActivityCoordinator.settingsOverviewHideConsolesResultCode) {
            refreshView()
        }

        if (requestCode == ActivityCoordinator.globalListResultCode) {
            refreshView()
        }
    }

    /**
     * View handling of general display elements
     */
    private fun refreshView(updateAdapter: Boolean = true) {
        // true attaches a fresh adapter from the view model; false keeps the current one, as the
        // search callback needs to keep its filtered list.
        if (updateAdapter) {
            val adapter = viewModel.adapter()
            findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
        }

        (supportFragmentManager.findFragmentById(R.id.chartFragment) as? OverviewChartFragment)?.configure(
            viewModel.overviewChartViewModel)

        // The startup dialog is shown once and then cleared, so later refreshes do not show it
        // again.
        viewModel.startupMessageDialog?.show()
        viewModel.startupMessageDialog = null

        // Hides the chart during search; the lines below show the search views and hide the header
        // labels on the same flag.
        supportFragmentManager.findFragmentById(R.id.chartContainer)?.view?.visibility = if (viewModel.searchActive) View.GONE else View.VISIBLE

        // findViewById returns null when the inflated layout has no search options view, so the
        // visibility is set only when one exists.
        if (findViewById<LinearLayout>(R.id.searchOptionsView) != null) {
            findViewById<LinearLayout>(R.id.searchOptionsView)?.visibility = if (viewModel.searchActive) View.VISIBLE else View.GONE
        }

        findViewById<SimpleView>(R.id.searchBackgroundView).visibility = if (viewModel.searchActive) View.VISIBLE else View.GONE
        findViewById<TextView>(R.id.titleLabel).visibility = if (viewModel.searchActive) View.GONE else View.VISIBLE
        findViewById<TextView>(R.id.subtitleLabel).visibility = if (viewModel.searchActive) View.GONE else View.VISIBLE
        findViewById<EditText>(R.id.searchField).visibility = if (viewModel.searchActive) View.VISIBLE else View.GONE
        findViewById<IconButton>(R.id.searchButton).text = viewModel.searchButtonText()

        // The activity indicator is visible exactly while activityIndicatorText is non-null; its
        // label shows that text.
        findViewById<LinearLayout>(R.id.activityIndicatorContainer).visibility = if (viewModel.activityIndicatorText == null) View.GONE else View.VISIBLE
        findViewById<TextView>(R.id.activityLabel).text = viewModel.activityIndicatorText
    }

    override fun onBillingReady() {
        // Waits 1500 ms after billing is ready, then restores purchases with an empty callback, so
        // no dialog is shown; Handler() posts to the current thread's looper.
        Handler().postDelayed({
            viewModel.restorePurchases(billingManager) {}
        }, 1500)
    }

    override fun onPurchaseFinished(
        purchaseResult: PGBillingManager.PurchaseResult,
        responseCode: Int,
        purchase: PGBillingManager.PurchaseInfo?
    ) {
        // Passes the purchase outcome and purchase details on to the view model.
        viewModel.handlePurchaseResult(purchaseResult, purchase)
    }

    override fun startFlutterSession() {
        // Replies success(null) to every call before acting on it, so the Dart call completes even
        // if the backup or restore fails later.
        backupMessageChannel.setMethodCallHandler { call, result ->
            result.success(null)

            if (call.method == "requestBackup") {
                // requestBackup backs up every app listed in CollectorAppDatasource.allApps.
                BackupManager.backup(this, CollectorAppDatasource.allApps)
            }

            if (call.method == "requestRestore") {
                // requestRestore opens a file picker with "rgc"; the chosen path is restored for
                // all apps, then the view model clears its app totals.
                ActivityCoordinator.showFilePicker("rgc", this) { path ->
                    BackupManager.restore(this, path, CollectorAppDatasource.allApps)
                    viewModel.clearAppTotals()
                }
            }
        }
    }

}
