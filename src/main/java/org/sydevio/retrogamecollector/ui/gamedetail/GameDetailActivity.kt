/*
 * Shows one game from a collection on a single scrolling screen made of several fragments (cover,
 * state, pricing, budget tracker, details, external links, auctions and a bottom bar), and acts as
 * the delegate for all of them. The game and collector app arrive as intent extras and go into a
 * GameDetailActivityViewModel, and onCreate binds each fragment to one of its child view models.
 * Fragment callbacks land here and either open ActivityCoordinator screens or change the view
 * model, while didUpdateGame refreshes the header and sets RESULT_OK. One shared CheckList serves
 * two modes, and checkListMode decides which view model its callbacks change. On destroy, a
 * changed game is reported to the session's collection manager.
 */
package org.sydevio.retrogamecollector.ui.gamedetail

import android.animation.ArgbEvaluator
import android.animation.ObjectAnimator
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Resources
import android.graphics.Bitmap
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.graphics.ColorUtils
import androidx.fragment.app.FragmentActivity

import com.joanzapata.iconify.IconDrawable
import com.joanzapata.iconify.fonts.FontAwesomeIcons
import com.joanzapata.iconify.widget.IconButton

import java.io.File
import java.io.FileOutputStream

import kotlin.math.min

import org.sydevio.retrogamecollector.R
import org.sydevio.retrogamecollector.coordinator.ActivityCoordinator
import org.sydevio.retrogamecollector.coordinator.Preferences
import org.sydevio.retrogamecollector.coordinator.SessionManager
import org.sydevio.retrogamecollector.model.BudgetTransaction
import org.sydevio.retrogamecollector.model.CollectorApp
import org.sydevio.retrogamecollector.model.Game
import org.sydevio.retrogamecollector.ui.budgettracker.GameBudgetTrackerFragment
import org.sydevio.retrogamecollector.ui.budgettracker.GameBudgetTrackerFragmentDelegate
import org.sydevio.retrogamecollector.ui.components.CheckList
import org.sydevio.retrogamecollector.ui.components.CheckListDelegate
import org.sydevio.retrogamecollector.ui.components.ExternalPartyHelper
import org.sydevio.retrogamecollector.ui.components.GameCoverFragment
import org.sydevio.retrogamecollector.ui.components.GameCoverFragmentDelegate
import org.sydevio.retrogamecollector.ui.components.GameCoverFullScreenViewerActivity
import org.sydevio.retrogamecollector.ui.components.PopupMenu
import org.sydevio.retrogamecollector.util.Analytics
import org.sydevio.retrogamecollector.util.PGDialog
import org.sydevio.retrogamecollector.util.cleanObjectFor
import org.sydevio.retrogamecollector.util.objectFor
import org.sydevio.retrogamecollector.util.toBitmap
import org.sydevio.retrogamecollector.util.keyboard.KeyboardVisibilityEvent
import org.sydevio.retrogamecollector.util.keyboard.KeyboardVisibilityEventListener

/**
 * Every delegate callback reads viewModel, which onCreate sets only when both a Game and a
 * CollectorApp were passed in.
 */
class GameDetailActivity : FragmentActivity(), GameCoverFragmentDelegate, GameStateFragmentDelegate, CheckListDelegate,
    GameDetailBottomBarFragmentDelegate, GamePricingDelegate, GameBudgetTrackerFragmentDelegate,
    GameExternalLinkFragmentDelegate, GameDetailsFragmentDelegate, AuctionsFragmentDelegate {

    /**
     * Chooses which view model the shared CheckList edits: GameState for the state checklist,
     * GameLists for the user's lists, which also allow creating and deleting items.
     */
    enum class CheckListMode {
        GameState,
        GameLists,
    }

    /**
     * Read from the intent in onCreate; every call that needs it goes through a let block, so a
     * null value skips that work.
     */
    var collectorApp: CollectorApp? = null

    /**
     * Set just before each CheckList.show, so the CheckListDelegate callbacks know which list they
     * are editing.
     */
    private var checkListMode = CheckListMode.GameState
    /**
     * Limits the layout work in the global layout listener to its first pass, and is checked again
     * before auctions start.
     */
    private var didSetInitialConstraints = false
    /**
     * Set by didUpdateGame; onDestroy uses it to report the game to the collection manager once
     * more.
     */
    private var gameUpdated = false

    /**
     * Built on first use, after setContentView, because it needs the menu button from the inflated
     * layout as its anchor.
     */
    private val popupMenu: PopupMenu by lazy {
        val anchorItem = findViewById<IconButton>(R.id.menuButton)
        PopupMenu(this, anchorItem)
    }
    /**
     * Created on first use, when the layout and the bottom bar fragment exist; the !! throws if no
     * fragment sits at bottomBar.
     */
    private val checkList: CheckList by lazy {
        CheckList(this, findViewById(R.id.gameDetailLayout), supportFragmentManager.findFragmentById(R.id.bottomBar)!!.id)
    }
    internal lateinit var viewModel: GameDetailActivityViewModel

    /**
     * Each accessor finds the fragment at a layout id, then looks it up again by that fragment's
     * own id; the !! and the hard cast throw if the fragment is missing or of another type.
     */
    internal fun bottomBar() = supportFragmentManager.findFragmentById(supportFragmentManager.findFragmentById(R.id.bottomBar)!!.id) as GameDetailBottomBarFragment
    internal fun coverView() = supportFragmentManager.findFragmentById(supportFragmentManager.findFragmentById(R.id.coverView)!!.id) as GameCoverFragment
    internal fun stateView() = supportFragmentManager.findFragmentById(supportFragmentManager.findFragmentById(R.id.gameState)!!.id) as GameStateFragment
    internal fun pricingView() = supportFragmentManager.findFragmentById(supportFragmentManager.findFragmentById(R.id.pricingFragment)!!.id) as GamePricingFragment
    /**
     * Here the safe cast gives null for a fragment of another type, and callers use ?. to skip it.
     */
    private fun budgetTrackerView() = supportFragmentManager.findFragmentById(supportFragmentManager.findFragmentById(R.id.budgetFragment)!!.id) as? GameBudgetTrackerFragment
    private fun detailsView() = supportFragmentManager.findFragmentById(supportFragmentManager.findFragmentById(R.id.infoContainer)!!.id) as GameDetailsFragment
    private fun externalLinkView() = supportFragmentManager.findFragmentById(supportFragmentManager.findFragmentById(R.id.externalLinkContainer)!!.id) as GameExternalLinkFragment
    /**
     * The auctions fragment may be absent from the layout, so it is checked before the !! lookup,
     * and null is returned instead.
     */
    private fun auctionView() = if (supportFragmentManager.findFragmentById(R.id.auctionFragment) != null)
        supportFragmentManager.findFragmentById(supportFragmentManager.findFragmentById(R.id.auctionFragment)!!.id) as? AuctionsFragment
    else
        null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_gamedetail)

        // The safe casts turn a missing or wrongly typed extra into null.
        collectorApp = intent.objectFor(inputCollectorApp) as? CollectorApp
        val game = intent.cleanObjectFor(intentInputGame) as? Game
        val localCollectorApp = collectorApp

        // If either extra is missing, the activity finishes without creating viewModel, and no
        // other setup runs.
        if (game == null || localCollectorApp == null) {
            finish()
        }
        else {
            // The trailing lambda presents dialogs for the view model; with no active session, the
            // app restarts instead of showing the dialog.
            viewModel = GameDetailActivityViewModel(
                this,
                localCollectorApp,
                game
            ) { dialog ->
                if (!SessionManager.sessionActive()) {
                    ActivityCoordinator.appRestart(this)
                }
                else {
                    dialog.show()
                }
            }

            // This is the default result for the caller; didUpdateGame switches it to RESULT_OK
            // once anything changes.
            setResult(RESULT_CANCELED)

            updateHeader()

            //  configuration
            findViewById<ScrollView>(R.id.scrollView).viewTreeObserver.addOnGlobalLayoutListener {
                // The listener fires on every layout pass; the flag limits the sizing, ordering
                // and auction start to the first pass, when the views have real measurements.
                if (!didSetInitialConstraints) {
                    didSetInitialConstraints = true
                    updatePricingAuctionOrder()
                    //  resize views
                    val maxHeight = (700f * Resources.getSystem().displayMetrics.density).toInt()
                    val layoutParams = findViewById<ConstraintLayout>(R.id.mainContainer).layoutParams
                    layoutParams.height = min(findViewById<ScrollView>(R.id.scrollView).measuredHeight, maxHeight) - (bottomBar().view?.measuredHeight ?: 50)
                    findViewById<ConstraintLayout>(R.id.mainContainer).layoutParams = layoutParams

                    // For example, a 1000px wide scroll view gives a menu 600.0 wide.
                    popupMenu.width = 0.6 * findViewById<ScrollView>(R.id.scrollView).width

                    findViewById<ScrollView>(R.id.scrollView).smoothScrollTo(0, 0)

                    //  start auction search
                    if (viewModel.canShowAuctions()) {
                        // Starts the auction search 50ms after the first layout. The body rechecks
                        // the fragment, the flag and didStartReceivingData, so a search that
                        // already receives data is not started again.
                        Handler().postDelayed({
                            val auctionView = auctionView()
                            if (auctionView != null && didSetInitialConstraints && !viewModel.auctionsViewModel.didStartReceivingData) {
                                // The callback is set before start() so the first result is
                                // caught. It is moved onto the UI thread and dropped if the
                                // activity is finishing or destroyed.
                                viewModel.auctionsViewModel.onDidReceiveAuctions = { findCount ->
                                    runOnUiThread {
                                        if (!isFinishing && !isDestroyed) {
                                            // A count of 20 shows as "20+" and 7 shows as "7"; a
                                            // count of 0 hides both badges below.
                                            val count = if (findCount == 20) "20+" else findCount.toString()

                                            // update live badge
                                            bottomBar().view!!.findViewById<TextView>(R.id.bottomBarAuctionsBadgeLabel).text = count
                                            bottomBar().view!!.findViewById<CardView>(R.id.bottomBarAuctionsBadge).visibility = if (findCount > 0) View.VISIBLE else View.GONE
                                            pricingView().view!!.findViewById<TextView>(R.id.pricingAuctionsBadgeLabel).text = count
                                            pricingView().view!!.findViewById<CardView>(R.id.pricingAuctionsBadge).visibility = if (findCount > 0) View.VISIBLE else View.GONE
                                            // The spinner shown when the search starts is hidden
                                            // on any result, including zero finds.
                                            pricingView().view!!.findViewById<ProgressBar>(R.id.pricingAuctionsProgressBar).visibility = View.GONE

                                            if (findCount > 0) {
                                                // Only when something was found, flashes the bottom
                                                // bar info view from carrot to the ARGB value 0,
                                                // which is fully transparent, over one second.
                                                val backgroundColorAnimator: ObjectAnimator = ObjectAnimator.ofObject(
                                                    bottomBar().view!!.findViewById<ConstraintLayout>(R.id.infoView),
                                                    "backgroundColor",
                                                    ArgbEvaluator(),
                                                    resources.getColor(R.color.carrot),
                                                    0
                                                )
                                                backgroundColorAnimator.duration = 1000L
                                                backgroundColorAnimator.start()
                                            }
                                        }
                                    }
                                }

                                if (!isFinishing && !isDestroyed) {
                                    // Shows the pricing spinner only while the activity is alive,
                                    // then starts the search.
                                    pricingView().view!!.findViewById<ProgressBar>(R.id.pricingAuctionsProgressBar).visibility = View.VISIBLE
                                    (auctionView).start()
                                }
                            }
                        }, 50)
                    }
                }
            }

            //  action buttons
            findViewById<IconButton>(R.id.menuButton).setOnClickListener {
                // The items are rebuilt on every tap so the cover item's activated state and the
                // order title reflect the current state.
                popupMenu.show(listOf(
                    PopupMenu.PopupItem(
                        iconDrawable = IconDrawable(this, FontAwesomeIcons.fa_photo).colorRes(R.color.asbestos),
                        title = getString(R.string.coverPhoto),
                        activated = viewModel.coverMenuActive()
                    ) { coverView().coverOptionsDialog() },
                    PopupMenu.PopupItem(
                        iconDrawable = IconDrawable(this, FontAwesomeIcons.fa_youtube).colorRes(R.color.asbestos),
                        title = getString(R.string.youTube)
                    ) { didTapYouTube() },
                    PopupMenu.PopupItem(
                        iconDrawable = IconDrawable(this, FontAwesomeIcons.fa_tags).colorRes(R.color.asbestos),
                        title = getString(R.string.eBay)
                    ) { openEBay(soldListings = false) },
                    PopupMenu.PopupItem(
                        iconDrawable = IconDrawable(this, FontAwesomeIcons.fa_download).colorRes(R.color.asbestos),
                        title = getString(R.string.updateCover)
                    ) {
                        // The callback is moved to the UI thread before it touches views. The
                        // cover fragment is rebound even when no dialog comes back.
                        viewModel.requestCoverUpdate { dialog ->
                            runOnUiThread {
                                resetCoverView()
                                dialog?.show()
                            }
                        }
                    },
                    PopupMenu.PopupItem(
                        iconDrawable = IconDrawable(this, FontAwesomeIcons.fa_chevron_up).colorRes(R.color.asbestos),
                        title = getString(if (Preferences.gameDetailPricingOnTop()) R.string.auctionsOnTop else R.string.pricingOnTop)
                    ) {
                        // The item title names the order a tap switches to: it reads auctionsOnTop
                        // while pricing is on top. The tap flips the stored preference and moves
                        // the views at once.
                        Preferences.setGameDetailPricingOnTop(!Preferences.gameDetailPricingOnTop())
                        updatePricingAuctionOrder()
                    },
                    PopupMenu.PopupItem(
                        iconDrawable = IconDrawable(this, FontAwesomeIcons.fa_flag).colorRes(R.color.asbestos),
                        title = getString(R.string.reportIssue)
                    ) {
                        ActivityCoordinator.openContact(this, viewModel.game, collectorApp)
                    },
                    PopupMenu.PopupItem(
                        iconDrawable = IconDrawable(this, FontAwesomeIcons.fa_times).colorRes(R.color.asbestos),
                        title = getString(R.string.close)
                    ) {
                        finish()
                    }
                ))
            }
            // Tapping the top bar scrolls back to the top.
            findViewById<LinearLayout>(R.id.topBar).setOnClickListener {
                findViewById<ScrollView>(R.id.scrollView).smoothScrollTo(0, 0)
            }

            //  components
            resetCoverView()
            // Each fragment is bound to its child view model and gets this activity as delegate;
            // the budget tracker and auctions may be absent and are then skipped.
            stateView().configureWith(viewModel.stateViewModel)
            stateView().delegate = this
            pricingView().configureWith(viewModel.pricingViewModel)
            pricingView().delegate = this

            // Here the delegate is set before configureWith, the reverse of the order used for
            // state and pricing.
            budgetTrackerView()?.delegate = this
            budgetTrackerView()?.configureWith(viewModel.budgetTrackerViewModel)

            detailsView().configureWithViewModel(viewModel.detailsViewModel)
            detailsView().delegate = this
            externalLinkView().delegate = this

            bottomBar().delegate = this

            // Only binds or hides the auctions fragment; the search itself starts from the layout
            // listener above.
            resetAuctions()

            // Hides the bottom bar while the soft keyboard is open and shows it again when it
            // closes.
            KeyboardVisibilityEvent.setEventListener(this,
                object : KeyboardVisibilityEventListener {
                    override fun onVisibilityChanged(isOpen: Boolean) {
                        if (!isOpen) {
                            bottomBar().view?.visibility = View.VISIBLE
                        }
                        else {
                            bottomBar().view?.visibility = View.GONE
                        }
                    }
                })

            // Edit and delete share one condition, so both buttons are shown or hidden together.
            findViewById<IconButton>(R.id.editButton).visibility = if (viewModel.editButtonsVisible()) View.VISIBLE else View.GONE
            findViewById<IconButton>(R.id.deleteButton).visibility = if (viewModel.editButtonsVisible()) View.VISIBLE else View.GONE

            findViewById<IconButton>(R.id.deleteButton).setOnClickListener {
                // The callback given to deletionDialog marks the game changed, so the caller gets
                // RESULT_OK, and then closes the screen.
                viewModel.deletionDialog {
                    didUpdateGame()
                    finish()
                }.show()
            }
            findViewById<IconButton>(R.id.editButton).setOnClickListener {
                // Marks the game changed before the editor opens; the editor's
                // addCustomGameResultCode result refreshes the header in onActivityResult.
                didUpdateGame()
                collectorApp?.let { ActivityCoordinator.openAddCustomGame(this, editGame = viewModel.game, app = it) }
            }
        }
    }

    /**
     * Following the stored preference, moves either the pricing view or the auctions view to index
     * 1 of orderedContainer. When the auctions fragment is absent, nothing moves.
     */
    internal fun updatePricingAuctionOrder() {
        val pricingView = if (Preferences.gameDetailPricingOnTop()) pricingView() else auctionView()
        val topView: View? = pricingView?.view
        if (topView != null) {
            // The view is removed first because addView rejects a view that already has a parent.
            findViewById<LinearLayout>(R.id.orderedContainer).removeView(topView)
            findViewById<LinearLayout>(R.id.orderedContainer).addView(topView, 1)
        }
    }

    /**
     * Rebinds the cover fragment to the current cover view model; it is called after a cover
     * update request and after quantity changes.
     */
    internal fun resetCoverView() {
        coverView().configureWith(viewModel.coverViewModel)
        coverView().delegate = this
    }

    /**
     * When auctions may be shown, the fragment is bound to the auctions view model with this
     * activity as delegate; otherwise its view is hidden.
     */
    private fun resetAuctions(autoStart: Boolean = false) {
        if (viewModel.canShowAuctions()) {
            auctionView()?.configure(this, viewModel.auctionsViewModel)
        }
        else {
            auctionView()?.view?.visibility = View.GONE
        }
    }

    /**
     * The one place that refreshes the header, remembers the change for onDestroy and reports
     * RESULT_OK to the caller; calling it several times has the same effect as calling it once.
     */
    internal fun didUpdateGame() {
        updateHeader()
        gameUpdated = true
        setResult(RESULT_OK)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // A grant of the first requested permission opens the camera through the cover fragment; a
        // denial or an empty result does nothing.
        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            coverView().takePhotoFromCamera()
        }
    }

    override fun onResume() {
        super.onResume()

        // viewModel exists only when onCreate got both extras; otherwise the app is restarted. The
        // pricing view model is rebuilt and rebound on every resume, so values changed in screens
        // opened from here, such as currency or user value, show on return.
        if (::viewModel.isInitialized) {
            viewModel.resetPricingViewModel()
            pricingView().configureWith(viewModel.pricingViewModel)
        }
        else {
            ActivityCoordinator.appRestart(this)
        }
    }

    override fun onDestroy() {
        // Clears the UI update block that didToggle may have set and, if the game changed, reports
        // it. viewModel is read only when gameUpdated is true, which needs a completed onCreate.
        collectorApp?.let {
            SessionManager.collectionManager(it).blockUIUpdate = false
            if (gameUpdated) {
                SessionManager.collectionManager(it).didUpdateGameState(viewModel.game, true)
            }
        }
        super.onDestroy()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Any cancelled or failed result is ignored.
        if (resultCode != RESULT_OK) {
            return
        }

        when (requestCode) {
            ActivityCoordinator.budgetTrackerDidChange -> { //  budget tracker updated
                budgetTrackerView()?.reload()
            }
            ActivityCoordinator.addCustomGameResultCode -> {
                updateHeader()
            }
            ActivityCoordinator.gameCoverFullScreenResultCode -> { //  full screen dismissal
                // The viewer reports the chosen action: Edit reopens the cover options and Export
                // writes and shares the cover; any other action is ignored.
                if (data != null) {
                    when (data.objectFor(GameCoverFullScreenViewerActivity.intentResultAction) as GameCoverFullScreenViewerActivity.Action) {
                        GameCoverFullScreenViewerActivity.Action.Edit -> {
                            coverView().coverOptionsDialog()
                        }
                        GameCoverFullScreenViewerActivity.Action.Export -> {
                            didRequestExport()
                        }
                        else -> {}
                    }
                }
            }
        }
    }

    private fun didRequestExport() {
        // Writes the selected cover as a JPEG at quality 100 to a fixed cache file, replacing any
        // earlier export, then hands the file to ActivityCoordinator.export. A null drawable
        // exports nothing.
        viewModel.coverViewModel.selectedCover { drawable ->
            drawable?.let { selectedCover ->
                val outputFile = File(cacheDir, "export_cover.jpg")
                outputFile.createNewFile()
                val outputStream = FileOutputStream(outputFile)
                toBitmap(selectedCover).compress(Bitmap.CompressFormat.JPEG, 100, outputStream)
                outputStream.flush()
                outputStream.close()

                ActivityCoordinator.export(outputFile, "Export", "", this, true)
            }
        }
    }

    //region update UI
    private fun updateHeader() {
        // The title is always set, and the subtitle label is hidden when the subtitle is null.
        findViewById<TextView>(R.id.headerLabel).text = viewModel.title()
        val subtitle = viewModel.subtitle()
        findViewById<TextView>(R.id.subtitleLabel).text = subtitle
        findViewById<TextView>(R.id.subtitleLabel).visibility = if (subtitle == null) View.GONE else View.VISIBLE
        // The header color, or transparentBlack when the view model gives none, gets alpha 170 out
        // of 255, about two thirds opaque.
        findViewById<LinearLayout>(R.id.topBar).setBackgroundColor(
            ColorUtils.setAlphaComponent((viewModel.headerColor()?.let { resources.getColor(it) } ?: resources.getColor(R.color.transparentBlack)), 170)
        )
    }
    //endregion

    //region GameCoverFragmentDelegate
    override fun didSelectCover(coverView: ImageView) {
        // Opens the full-screen viewer from the tapped image with allowExport passed on; the
        // viewer's choice returns through gameCoverFullScreenResultCode.
        ActivityCoordinator.openCoverViewer(this, coverView, viewModel.coverViewModel.allowExport())
    }

    override fun didUpdateCover() {
        // A cover change is reported to the collection manager right away, as well as in
        // onDestroy.
        didUpdateGame()

        collectorApp?.let {
            SessionManager.collectionManager(it).didUpdateGameState(viewModel.game, true)
        }
    }

    //endregion

    //region GamePricingDelegate
    override fun didTapAdd() {
        collectorApp?.let {
            // Passes null where didSelectTransaction passes the tapped transaction.
            ActivityCoordinator.openBudgetTrackerTransaction(viewModel.game, null, this, it)
        }
    }
    //endregion

    //region GameBudgetTrackerFragmentDelegate
    override fun didTapOpenBudgetTracker() {
        collectorApp?.let {
            ActivityCoordinator.openBudgetTracker(this, it)
        }
    }

    override fun didSelectTransaction(transaction: BudgetTransaction) {
        collectorApp?.let {
            ActivityCoordinator.openBudgetTrackerTransaction(viewModel.game, transaction, this, it)
        }
    }
    //endregion

    //region GameStateFragmentDelegate
    override fun didUpdateState() {
        // Reports the state change to the collection manager immediately, with didUpdateGame
        // called around it.
        didUpdateGame()

        collectorApp?.let {
            SessionManager.collectionManager(it).didUpdateGameState(viewModel.game, true)
        }

        didUpdateGame()
    }

    override fun didRequestStateList() {
        didUpdateGame()
        // When the view model prefers the quantities screen by default, that screen opens instead
        // of the state checklist.
        if (viewModel.showQuantitiesDetailByDefault()) {
            showQuantities()
        }
        else {
            checkListMode = CheckListMode.GameState
            // The state checklist allows no creation and shows an option text; the mode is set
            // first so callbacks edit the state view model.
            checkList.show(items = viewModel.stateCheckListViewModel.checkListItems, allowCreation = false, optionText = viewModel.stateOptionText)
            checkList.delegate = this
        }
    }

    override fun didRequestLists() {
        didUpdateGame()
        checkListMode = CheckListMode.GameLists
        // The lists checklist allows creating new lists and shows the footer from the lists view
        // model.
        checkList.show(items = viewModel.stateListsViewModel.checkListItems, allowCreation = true, footer = viewModel.stateListsViewModel.footer)
        checkList.delegate = this
    }

    override fun didRequestQuantitiesOverview() {
        showQuantities()
    }
    //endregion

    //region CheckListDelegate
    override fun didToggle(position: Int, checked: Boolean) {
        // blockUIUpdate is raised while the check is applied and lowered afterwards, so the
        // collection manager holds its UI updates during the change.
        didUpdateGame()
        collectorApp?.let { SessionManager.collectionManager(it).blockUIUpdate = true }
        when (checkListMode) {
            GameDetailActivity.CheckListMode.GameState -> {
                // A true result reopens the state checklist, rebuilding it from the view model's
                // current items; the state fragment is updated either way.
                val shouldReset = viewModel.stateCheckListViewModel.didChangeCheckedStateFor(position, checked)
                if (shouldReset) {
                    didRequestStateList()
                }
                stateView().updateState()
            }
            GameDetailActivity.CheckListMode.GameLists -> {
                // Checking adds the game to the list at this position, and unchecking removes it.
                if (checked) {
                    viewModel.stateListsViewModel.didAddGameToList(position)
                }
                else {
                    viewModel.stateListsViewModel.didRemoveGameFromList(position)
                }
            }
        }

        collectorApp?.let { SessionManager.collectionManager(it).blockUIUpdate = false }
    }

    /**
     * A long tap on any item opens the quantities screen, in either mode.
     */
    override fun didLongTap(position: Int) {
        showQuantities()
    }

    /**
     * State titles follow the same reopen rule as didToggle; for lists, the title is saved and the
     * lists checklist is always rebuilt.
     */
    override fun didUpdateTitle(position: Int, title: String) {
        when (checkListMode) {
            GameDetailActivity.CheckListMode.GameState -> {
                val shouldReset = viewModel.stateCheckListViewModel.didUpdateTitleFor(position, title)
                if (shouldReset) {
                    didRequestStateList()
                }
                stateView().updateState()
            }
            GameDetailActivity.CheckListMode.GameLists -> {
                viewModel.stateListsViewModel.didUpdateTitleFor(position, title)
                didRequestLists()
            }
        }
    }

    /**
     * Removing a title applies only to the state checklist; lists ignore it.
     */
    override fun didRemoveTitle(position: Int) {
        when (checkListMode) {
            GameDetailActivity.CheckListMode.GameState -> {
                val shouldReset = viewModel.stateCheckListViewModel.didRemoveTitleFor(position)
                if (shouldReset) {
                    didRequestStateList()
                }
                stateView().updateState()
            }
            GameDetailActivity.CheckListMode.GameLists -> {
            }
        }
    }

    /**
     * Deleting applies only to lists; the state checklist ignores it.
     */
    override fun didDeleteItem(position: Int) {
        when (checkListMode) {
            GameDetailActivity.CheckListMode.GameState -> {
            }
            GameDetailActivity.CheckListMode.GameLists -> {
                viewModel.stateListsViewModel.didRemoveListFor(position)
            }
        }
    }

    /**
     * New names only create lists, and the lists checklist is then rebuilt so the new list
     * appears.
     */
    override fun didAddItem(name: String) {
        when (checkListMode) {
            GameDetailActivity.CheckListMode.GameState -> {
            }
            GameDetailActivity.CheckListMode.GameLists -> {
                viewModel.stateListsViewModel.didAddNewGameList(name)
                didRequestLists()
            }
        }
    }

    override fun didTapFooterHeader() {
        // Hiding suggestions asks for a yes/no answer first; the lists are then shown again.
        PGDialog.yesno(this, "", getString(R.string.hideSuggestions)) {
            viewModel.stateListsViewModel.hideSuggestions()
            didRequestLists()
        }.show()
    }
    //endregion

    //region utils
    private fun showQuantities() {
        // Closes any open checklist before the quantity screen opens; that screen's callback
        // refreshes the header, the state fragment and the cover.
        checkList.hide()
        collectorApp?.let { ActivityCoordinator.openGameQuantity(this, viewModel.game, app = it) {
            didUpdateGame()
            stateView().updateState()
            resetCoverView()
        } }
    }
    //endregion

    //region GameDetailBottomBarFragmentDelegate
    override fun didTapOptionButton() {
        showQuantities()
    }

    /**
     * Shared by the popup menu and didTapEBay; the search always uses the view model's searchName.
     */
    internal fun openEBay(soldListings: Boolean) {
        ActivityCoordinator.openEBay(viewModel.searchName, soldListings, this)
    }

    override fun didTapBar(option: GameDetailBottomBarFragment.Option) {
        // Close finishes the screen. Other options scroll their section to just under the top bar:
        // a section top of 900px with the bar's bottom at 150px scrolls to 750px. Info targets the
        // auctions view, and a missing section means no scroll.
        if (option == GameDetailBottomBarFragment.Option.Close) {
            finish()
        }
        else {
            val scrollToView = when (option) {
                // Keeps the when exhaustive; Close has already finished above.
                GameDetailBottomBarFragment.Option.Close -> null
                GameDetailBottomBarFragment.Option.Info -> auctionView()?.view
                GameDetailBottomBarFragment.Option.Budget -> budgetTrackerView()?.view
                GameDetailBottomBarFragment.Option.Extra -> externalLinkView().view
            }

            if (scrollToView != null) {
                findViewById<ScrollView>(R.id.scrollView).smoothScrollTo(0, scrollToView.top - findViewById<LinearLayout>(R.id.topBar).bottom)
            }
        }
    }
    //endregion

    override fun didRequestEditUserValue() {
        // Edits this game's user value; the pricing is rebuilt in onResume after return.
        collectorApp?.let { ActivityCoordinator.editUserValue(viewModel.game, this, it) }
    }

    override fun didRequestSetCurrency() {
        ActivityCoordinator.openSettingsCurrency(this, true)
    }

    // region GameExternalLinkFragmentDelegate
    override fun didTapYouTube() {
        // Logs the YouTube event before opening a search for searchName.
        Analytics.Event.Youtube.log()
        ActivityCoordinator.openYouTube(viewModel.searchName, this)
    }

    override fun didTapEBay() {
        openEBay(soldListings = false)
    }

    override fun didLongTapEBay() {
        // The dialog result picks the search: SoldListings opens sold listings for searchName, and
        // SuffixAdded appends the term after a space, so "Alpha" plus "boxed" searches "Alpha
        // boxed". Other types do nothing.
        viewModel.customSearchDialog {
            when (it.actionType) {
                ExternalPartyHelper.ActionType.SoldListings -> ActivityCoordinator.openEBay(viewModel.searchName, true, this)
                ExternalPartyHelper.ActionType.SuffixAdded -> ActivityCoordinator.openEBay("${viewModel.searchName} ${it.searchTerm}", false, this)
                else -> {}
            }
        }.show()
    }
    //endregion

    override fun didUpdate() {
        // Any update reported through this callback counts as a game change.
        didUpdateGame()
    }

    //region AuctionsFragmentDelegate
    override fun didTapAuction(searchName: String?, listing: AuctionListing) {
        // Logs the event with the search name, then opens the listing's own URL.
        Analytics.Event.EBayDirect.log(searchName)
        ActivityCoordinator.openUrl(this, listing.auctionUrl)
    }

    override fun didTapMoreAuctions() {
        // The more-auctions link opens the regular eBay search, not sold listings.
        didTapEBay()
    }

    override fun didTapAuctionWatch() {
        ActivityCoordinator.openAuctionWatch(this, false)
    }
    //endregion

    companion object {
        /**
         * Extra keys read in onCreate: the collector app through objectFor and the game through
         * cleanObjectFor.
         */
        const val inputCollectorApp = "collectorApp"
        const val intentInputGame = "game"
    }
}
