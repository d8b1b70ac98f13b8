package org.sydevio.retrogamecollector.ui.collectionlist

import android.content.res.ColorStateList
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentContainerView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.jetradarmobile.snowfall.SnowfallView
import com.joanzapata.iconify.widget.IconButton
import com.solrevik.kdispatcher.IKDispatcher
import com.solrevik.kdispatcher.Notification
import com.solrevik.kdispatcher.subscribe
import com.solrevik.kdispatcher.unsubscribeAll
import info.hoang8f.widget.FButton
import org.sydevio.retrogamecollector.R
import org.sydevio.retrogamecollector.coordinator.ActivityCoordinator
import org.sydevio.retrogamecollector.coordinator.Preferences
import org.sydevio.retrogamecollector.coordinator.SessionManager
import org.sydevio.retrogamecollector.datasource.ColorPalette
import org.sydevio.retrogamecollector.model.CollectionFilter
import org.sydevio.retrogamecollector.model.CollectionType
import org.sydevio.retrogamecollector.model.CollectorApp
import org.sydevio.retrogamecollector.model.Game
import org.sydevio.retrogamecollector.ui.components.EmptyStateFragment
import org.sydevio.retrogamecollector.ui.components.PGScrubber
import org.sydevio.retrogamecollector.ui.components.PopupMenu
import org.sydevio.retrogamecollector.ui.overview.AppIconDatasource
import org.sydevio.retrogamecollector.ui.overview.OverviewWidgetsViewModel
import org.sydevio.retrogamecollector.ui.overview.WidgetsFragment
import org.sydevio.retrogamecollector.util.FeatureFlags
import org.sydevio.retrogamecollector.util.Utils
import org.sydevio.retrogamecollector.util.hideKeyboard
import org.sydevio.retrogamecollector.util.notificationevent.SettingChangeNotifier
import org.sydevio.retrogamecollector.util.showKeyboard

/**
 * Registers itself as the view model's delegate and as the delegate of whichever recycler adapter
 * is active, and subscribes to dispatcher notifications under its own identity so they can be
 * removed in onDestroy.
 */
class CollectionListFragment : Fragment(),
    CollectionListViewModelDelegate,
    IKDispatcher,
    CollectionListRecyclerAdapterDelegate {

    /**
     * Chooses the collection pulled from the collection manager, the visualisation, the
     * background-counter preference, the empty-state tag and whether the coach mark may appear
     * (ALLGAMES only).
     */
    var collectionType: CollectionType = CollectionType.COLLECTION

    /**
     * Receives menu, game and auction requests; when null those taps do nothing.
     */
    var delegate: CollectionListFragmentDelegate? = null

    /**
     * Replaced on every forceRefresh; it must only be used after a successful refresh has assigned
     * it.
     */
    private lateinit var adapter: RecyclerView.Adapter<RecyclerView.ViewHolder>
    /**
     * LinearLayoutManager in list mode, GridLayoutManager with 3 spans in cover mode;
     * updateIndexBar casts it to scroll.
     */
    internal lateinit var layoutManager: RecyclerView.LayoutManager

    /**
     * Rebuilt on every forceRefresh, which returns early without a session or app, so other
     * methods check isInitialized before use.
     */
    internal lateinit var viewModel: CollectionListViewModel
    /**
     * True only while the search field has focus; canShowFilterBar reads it and the text watcher
     * ignores edits while it is false.
     */
    internal var searching: Boolean = false
    /**
     * Without an app forceRefresh does nothing and no refresh notification is subscribed.
     */
    var collectorApp: CollectorApp? = null
    var icon: Drawable? = null
    private var filterBarAdapter: CollectionListFilterBarAdapter? = null
    /**
     * Created once on first need, then only shown or hidden.
     */
    private var emptyStateFragment: EmptyStateFragment? = null

    companion object {

        /**
         * Values are assigned to properties rather than an arguments bundle, so an instance
         * recreated by the system starts with COLLECTION and null app, delegate and icon.
         */
        fun newInstance(
            collectionType: CollectionType,
            app: CollectorApp,
            delegate: CollectionListFragmentDelegate,
            icon: Drawable?
        ): CollectionListFragment {
            val fragment = CollectionListFragment()
            fragment.collectionType = collectionType
            fragment.delegate = delegate
            fragment.collectorApp = app
            fragment.icon = icon
            return fragment
        }
    }

    /**
     * Set when the overview button is tapped so the text watcher does not restart the app while
     * the session ends during that switch.
     */
    internal var switchingToOverview: Boolean = false
    /**
     * Armed by onScrollStateChanged once the list is away from the top, and cleared by the first
     * fast onScrolled, so the filter bar toggles at most once per scroll-state change.
     */
    internal var listenForNewScrollEvents: Boolean = false
    /**
     * Set when a game is opened during a non-empty search; onResume then refocuses the field and
     * didChangeKeyboardState clears it once the keyboard is open again.
     */
    private var shouldReopenKeyboard: Boolean = false

    /**
     * Built on the first menu tap, when the view and context exist, anchored to the menu button.
     */
    private val popupMenu: PopupMenu by lazy {
        PopupMenu(this.context!!, requireView().findViewById<IconButton>(R.id.menuButton))
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(
            R.layout.fragment_collection_list,
            container, false)
    }

    /**
     * The filter bar is hidden for the whole time the search field is focused.
     */
    internal fun canShowFilterBar(): Boolean {
        return !this.searching
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Must run first: it creates viewModel and adapters, which the listeners and refreshView
        // below rely on.
        this.forceRefresh(initialSetup = true)
        requireView().findViewById<TextView>(R.id.backgroundCounterLabel).typeface = Typeface
            .createFromAsset(this.context!!.assets, "fonts/BungeeShade-Regular.ttf")
        this.refreshView()

        // Subscribes to this app's RequireCollectionRefresh notification; each one rebuilds with
        // the current filter. onDestroy removes it with the same identifier.
        this.collectorApp?.let {
            val theIdentifier = SettingChangeNotifier.SettingChangedNotification
                .RequireCollectionRefresh.identifier(it)
            this.subscribe(theIdentifier.toString()) { _: Notification<String> ->
                forceRefresh()
            }
        }

        requireView().findViewById<IconButton>(R.id.menuButton).setOnClickListener {
            // Popup is 60% of the fragment width, e.g. a 1080 px view gives 648.0; a missing view
            // gives 0.
            this.popupMenu.width = (this.view?.width ?: 0) * 0.6
            // Each menu callback forwards to the delegate tagged with this collection type;
            // dialogs from the view model are shown directly.
            this.popupMenu.show(this.viewModel.popupItems(
                onSort = {
                    this.delegate?.didTapMenuSorting(this.collectionType)
                },
                onExport = {
                    this.delegate?.didTapMenuExport(this.collectionType)
                },
                onFilter = {
                    this.delegate?.didTapMenuFilter(this.collectionType, this.viewModel.filter)
                },
                onRequestOpenGame = { game -> this.delegate?.didRequestGame(game) },
                onShowDialog = { dialog -> dialog.show() },
                onFindAuctions = { map ->
                    this.delegate?.didRequestAuctionOverview(map)
                }
            ))
        }

        requireView().findViewById<IconButton>(R.id.scanButton).setOnClickListener {
            this.collectorApp?.let {
                ActivityCoordinator.openBarcodeScanner(requireContext(), it)
            }
        }

        // The global search opens pre-filled with the current filter's search term.
        requireView().findViewById<FButton>(R.id.searchGlobalButton).setOnClickListener {
            ActivityCoordinator.openGlobalSearch(requireActivity(),
                this.viewModel.filter.searchTerm)
        }

        // Gaining focus swaps the filter bar for the search options; losing focus restores the
        // bar, clears the text and the view model's search. Without a session it does nothing, and
        // without a view model it only builds one.
        requireView().findViewById<EditText>(R.id.searchField).onFocusChangeListener =
            View.OnFocusChangeListener { _, hasFocus ->

                if (!SessionManager.sessionActive()) {
                    return@OnFocusChangeListener
                }

                if (!this::viewModel.isInitialized) {
                    this.forceRefresh(initialSetup = true)
                    return@OnFocusChangeListener
                }

                // Updated before canShowFilterBar is read below, so losing focus makes the bar
                // eligible again.
                this.searching = hasFocus
                if (!hasFocus) {
                    requireView().findViewById<RecyclerView>(R.id.filterBar)?.visibility =
                        if (this.canShowFilterBar()) {
                            View.VISIBLE
                    } else {
                        View.GONE
                    }
                    requireView().findViewById<LinearLayout>(R.id.searchOptionsView).visibility =
                        View.GONE

                    // searching is already false here, so the text watcher ignores this clear; the
                    // next line resets the view model's search explicitly.
                    requireView().findViewById<EditText>(R.id.searchField).setText(null)
                    this.viewModel.didRequestSearch(null)
                } else {
                    requireView().findViewById<RecyclerView>(R.id.filterBar)?.visibility = View.GONE
                    requireView().findViewById<LinearLayout>(R.id.searchOptionsView).visibility =
                        View.VISIBLE
                }
            }

        // Captured once so the watcher can restart the app from its callback.
        val context = this.context
        requireView().findViewById<EditText>(R.id.searchField).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(p0: Editable?) {}
            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}

            // A lost session restarts the app unless the user is switching to the overview;
            // otherwise text reaches the view model only during a search.
            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                if (!SessionManager.sessionActive()) {
                    if (!this@CollectionListFragment.switchingToOverview) {
                        ActivityCoordinator.appRestart(context!!)
                    }
                    return
                }
                if (!this@CollectionListFragment.searching) {
                    return
                }
                this@CollectionListFragment.viewModel.didRequestSearch(p0?.toString())
            }
        })

        requireView().findViewById<ImageView>(R.id.overviewButton).setOnClickListener {
            // Set before opening the overview so the watcher's restart check is skipped while the
            // session ends.
            this.switchingToOverview = true
            ActivityCoordinator.openOverview(this.context!!)
        }

        // The widgets panel is shown only when the view model supplies a widgets mode; the
        // WidgetsFragment already inside the container is configured with a new
        // OverviewWidgetsViewModel.
        if (this::viewModel.isInitialized && this.viewModel.widgetsMode != null) {
            this.viewModel.widgetsMode?.let { vm ->
                requireView().findViewById<FragmentContainerView>(R.id.widgetsView).visibility = View.VISIBLE
                (this.childFragmentManager.findFragmentById(R.id.widgetsView) as? WidgetsFragment)?.let { fragment ->
                    fragment.configure(OverviewWidgetsViewModel(this.requireContext(),
                        vm,
                        AppIconDatasource(),
                        this.collectorApp))
                }
            }
        } else {
            requireView().findViewById<FragmentContainerView>(R.id.widgetsView).visibility = View.GONE
        }

        // One-time coach mark for ALLGAMES: the preference is stored as soon as it is shown, so it
        // will not reappear even if never dismissed; tapping the dimmed background hides both
        // views.
        if (!Preferences.didShowCoachMarkBackToOverview() &&
            collectionType == CollectionType.ALLGAMES) {
            Preferences.setDidShowCoachMarkBackToOverview(true)
            requireView().findViewById<View>(R.id.coachBackground).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.coachOverviewLabel).visibility = View.VISIBLE
            requireView().findViewById<View>(R.id.coachBackground).setOnClickListener {
                requireView().findViewById<View>(R.id.coachBackground).visibility = View.GONE
                requireView().findViewById<TextView>(R.id.coachOverviewLabel).visibility = View.GONE
            }
        }

        // Hides the filter bar on fast downward scrolls and shows it on fast upward ones; all of
        // it is skipped when the view model has no bar.
        val scrollListener = object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)

                if (this@CollectionListFragment.viewModel.barViewModel == null) {
                    return
                }

                if (!this@CollectionListFragment.listenForNewScrollEvents) {
                    return
                }

                // slow scrolling means not hiding the bar
                // and no need to show it
                if (Math.abs(dy) < 40) {
                    return
                }

                // Disarmed so the rest of this fling cannot toggle the bar again until the scroll
                // state changes.
                this@CollectionListFragment.listenForNewScrollEvents = false
                val scrollingDown = dy > 0
                requireView().findViewById<RecyclerView>(R.id.filterBar)?.visibility =
                    if (scrollingDown || !this@CollectionListFragment.canShowFilterBar()) {
                        View.GONE
                    } else {
                        View.VISIBLE
                    }
            }

            // Near the top (offset below 100 px) the bar is forced visible unless searching and
            // listening stays off; further down the next fast scroll is allowed to toggle it.
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)

                if (this@CollectionListFragment.viewModel.barViewModel == null) {
                    return
                }

                if (recyclerView.computeVerticalScrollOffset() < 100) {
                    requireView().findViewById<RecyclerView>(R.id.filterBar)?.visibility =
                        if (this@CollectionListFragment.canShowFilterBar()) {
                            View.VISIBLE
                        } else {
                            View.GONE
                        }
                    return
                }

                this@CollectionListFragment.listenForNewScrollEvents = true
            }
        }

        requireView().findViewById<RecyclerView>(R.id.recyclerView).addOnScrollListener(scrollListener)

        if (Utils.darkmodeActive()) {
            requireView().findViewById<TextView>(R.id.backgroundCounterLabel)
                .setTextColor(resources.getColor(R.color.clouds))
        }

        requireView().findViewById<LinearLayout>(R.id.backgroundView).setBackgroundColor(
            resources.getColor(ColorPalette.CollectionListBackground.color()))

        // The background image and its palette tint are only applied on versions newer than
        // Android 7.
        if (!Utils.isAndroid7OrOlder()) {
            requireView().findViewById<AppCompatImageView>(R.id.backgroundImageView).setImageDrawable(
                ContextCompat.getDrawable(
                    this.context!!, R.drawable.collectionlist_background))

            requireView()
                .findViewById<AppCompatImageView>(R.id.backgroundImageView)
                .backgroundTintList =
                ColorStateList.valueOf(resources.getColor(ColorPalette.CollectionListBackground.color()))
        }

        requireView().findViewById<ConstraintLayout>(R.id.view2).setBackgroundColor(
            resources.getColor(ColorPalette.UIBackground.color()))

        requireView().findViewById<RecyclerView>(R.id.filterBar)
            .setBackgroundColor(resources.getColor(ColorPalette.UIBackground.color()))
    }

    /**
     * A lost session restarts the app. The keyboard is reopened only when returning from a game
     * opened mid-search; any other resume ends the search.
     */
    override fun onResume() {
        super.onResume()

        if (!SessionManager.sessionActive()) {
            ActivityCoordinator.appRestart(this.context!!)
            return
        }

        // Covers a fragment that was created before a session or app was available.
        if (!this::viewModel.isInitialized) {
            this.forceRefresh(initialSetup = true)
        }

        if (this.searching &&
            requireView().findViewById<EditText>(R.id.searchField)
                .text != null &&
            this.shouldReopenKeyboard) {

            requireView().findViewById<EditText>(R.id.searchField).requestFocus()
            this.context?.let {
                showKeyboard(it)
            } ?: kotlin.run {
                // Without a context nothing further is done.
                return
            }
        } else {
            resetSearch()
        }
    }

    /**
     * Hides the keyboard for the search field whenever the fragment pauses.
     */
    override fun onPause() {
        super.onPause()

        this.context?.let {
            hideKeyboard(it, requireView().findViewById(R.id.searchField))
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // state is not saved
    }

    override fun onDestroy() {
        super.onDestroy()

        // The view model is told to shut down before the fragment goes away, mirroring what
        // forceRefresh does before replacing it.
        if (this::viewModel.isInitialized) {
            this.viewModel.willDie()
        }

        this.collectorApp?.let { collectorApp ->
            val identifier = SettingChangeNotifier.SettingChangedNotification
                .RequireCollectionRefresh.identifier(collectorApp)
            // Same identifier as the subscription in onActivityCreated, so this removes that
            // refresh handler.
            this.unsubscribeAll(identifier.toString())
        }
    }

    /**
     * Redraws decorations when shown again and drops the keyboard when hidden.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)

        if (!hidden) {
            this.refreshView()
        } else {
            this.context?.let {
                hideKeyboard(it, requireView().findViewById(R.id.searchField))
            }
        }
    }

    /**
     * Does nothing without a session or app. initialSetup always starts from an empty
     * CollectionFilter; otherwise the given filter is used, or else the current view model's
     * filter, which then requires an earlier successful refresh.
     */
    fun forceRefresh(filter: CollectionFilter? = null, initialSetup: Boolean = false) {
        val collectorApp = this.collectorApp

        if (!SessionManager.sessionActive() ||
            collectorApp == null) {
            return
        }

        val collection = SessionManager
            .collectionManager(collectorApp)
            .collection(this.collectionType)

        val newFilter: CollectionFilter
        if (initialSetup) {
            newFilter = CollectionFilter()
        } else {
            newFilter = filter ?: this.viewModel.filter
        }

        // The old view model is shut down before replacement so it stops calling this delegate.
        if (this::viewModel.isInitialized) {
            this.viewModel.willDie()
        }
        val visualisation = CollectionListViewModel.Visualisation.visualisationFor(this.collectionType)
        val viewModel = CollectionListViewModel(
            collection = collection,
            collectionType = this.collectionType,
            context = this.context!!,
            filter = newFilter,
            visualisation = visualisation,
            collectorApp = collectorApp)

        this.viewModel = viewModel
        // Assigned right after replacement so callbacks come from the current view model only.
        viewModel.delegate = this

        requireView().findViewById<TextView>(R.id.searchConsoleTextView).text =
            viewModel.searchConsoleText

        requireView().findViewById<ImageView>(R.id.overviewButton).setImageDrawable(this.icon)

        // The horizontal filter bar is wired and shown only when the view model supplies a bar
        // model; otherwise it stays gone.
        if (viewModel.barViewModel != null) {
            this.filterBarAdapter = CollectionListFilterBarAdapter(viewModel.barViewModel!!)
            requireView().findViewById<RecyclerView>(R.id.filterBar).adapter =
                this.filterBarAdapter
            requireView().findViewById<RecyclerView>(R.id.filterBar).setPadding(0, 0 ,0, 0)
            requireView().findViewById<RecyclerView>(R.id.filterBar).layoutManager =
                LinearLayoutManager(this.context, LinearLayoutManager.HORIZONTAL, false)
            requireView().findViewById<RecyclerView>(R.id.filterBar)
                .visibility = View.VISIBLE
        } else {
            requireView().findViewById<RecyclerView>(R.id.filterBar)
                .visibility = View.GONE
        }

        // Each visualisation gets its own adapter and layout manager; both adapters report back
        // through this fragment as delegate.
        when (visualisation) {
            CollectionListViewModel.Visualisation.ListView -> {
                val listAdapter =
                    CollectionListRecyclerAdapter(
                        viewModel,
                        this.context!!)
                this.adapter = listAdapter
                listAdapter.delegate = this
                requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = this.adapter

                requireView().findViewById<RecyclerView>(R.id.recyclerView)
                    .setPadding(0, 0 ,0, 0)

                this.layoutManager = LinearLayoutManager(this.context)
                requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutManager =
                    this.layoutManager

                requireView().findViewById<RecyclerView>(R.id.recyclerView).setBackgroundColor(
                    resources.getColor(R.color.transparentClouds))
            }
            CollectionListViewModel.Visualisation.CoverView -> {
                val coverAdapter =
                    CollectionListCoverRecyclerAdapter(
                        viewModel,
                        this.context!!)
                this.adapter = coverAdapter
                coverAdapter.delegate = this
                requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = this.adapter

                // Three columns; spanSizeAt lets an item cover several of them, e.g. a span size
                // of 3 fills a whole row.
                val gridLayoutManager = GridLayoutManager(this.context, 3)
                this.layoutManager = gridLayoutManager

                // Only the cover grid gets a right padding, converted from 20 dp to pixels for the
                // device density.
                requireView().findViewById<RecyclerView>(R.id.recyclerView)
                    .setPadding(0, 0, Utils.convertDpToPixels(20.0f, this.context!!), 0)

                requireView().findViewById<RecyclerView>(R.id.recyclerView)
                    .setBackgroundColor(resources.getColor(R.color.asbestosDarkTransparent))
                requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutManager =
                    gridLayoutManager
                gridLayoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                    override fun getSpanSize(position: Int): Int {
                        return viewModel.spanSizeAt(position)
                    }
                }
            }
        }

        // Redraws counter, empty state and index bar against the newly built view model.
        this.refreshView()
    }

    /**
     * Feeds the scrubber the view model's indexes; selecting one scrolls so the position stored in
     * its Int tag sits at the top (offset 0), then re-shows the filter bar if there is one and no
     * search is running.
     */
    private fun updateIndexBar() {
        requireView().findViewById<PGScrubber>(R.id.scrubber).update(this.viewModel.indexes)
        requireView().findViewById<PGScrubber>(R.id.scrubber).onSelectIndex = {
            val layoutManager = this.layoutManager as? LinearLayoutManager
            layoutManager?.scrollToPositionWithOffset(it.tag as Int, 0)
            val layoutGridManager = this.layoutManager as? GridLayoutManager
            layoutGridManager?.scrollToPositionWithOffset(it.tag as Int, 0)
            if (this.viewModel.barViewModel != null) {
                requireView().findViewById<RecyclerView>(R.id.filterBar)?.visibility =
                    if (!this.canShowFilterBar()) {
                        View.GONE
                    } else {
                        View.VISIBLE
                    }
            }
        }
    }

    /**
     * Rebuilds with the given filter, keeping the current visualisation.
     */
    fun applyFilter(filter: CollectionFilter) {
        this.forceRefresh(filter)
    }

    /**
     * searching is cleared first so the bar can be shown and the watcher ignores the text clear;
     * clearFocus then fires the focus listener's losing branch if the field had focus.
     */
    private fun resetSearch() {
        this.searching = false
        requireView().findViewById<RecyclerView>(R.id.filterBar)?.visibility =
            if (this.canShowFilterBar()) {
                View.VISIBLE
            } else {
                View.GONE
            }
        requireView().findViewById<LinearLayout>(R.id.searchOptionsView).visibility = View.GONE

        requireView().findViewById<EditText>(R.id.searchField).setText(null)
        requireView().findViewById<EditText>(R.id.searchField).clearFocus()
    }

    /**
     * A keyboard reopening after a return from a game consumes the flag; a keyboard closing with
     * no pending reopen ends the search. Closing while the flag is still set changes nothing.
     */
    fun didChangeKeyboardState(isOpen: Boolean) {
        if (this.shouldReopenKeyboard && isOpen) {
            this.shouldReopenKeyboard = false
        } else if (!isOpen && !this.shouldReopenKeyboard) {
            this.resetSearch()
        }
    }

    /**
     * Decorations only: the list contents are left to the adapter notifications.
     */
    fun refreshView() {
        // nothing happened yet or the view is not loaded
        if (this.view == null) {
            return
        }

        // crash protection
        if (!this::viewModel.isInitialized) {
            return
        }

        // Work is posted to the UI thread; when no activity is attached it is skipped.
        this.activity?.runOnUiThread {
            requireView().findViewById<TextView>(R.id.backgroundCounterLabel).text =
                this.viewModel.backgroundText()

            requireView().findViewById<SnowfallView>(R.id.snowfallView).visibility =
                when (this.viewModel.letItSnow()) {
                    true -> {
                        View.VISIBLE
                    }
                    false -> {
                        View.GONE
                    }
                }

            // ALLGAMES and the other three types read separate counter preferences.
            val backgroundCounter = when (this.collectionType) {
                CollectionType.ALLGAMES -> Preferences.backgroundCounterAllGames()
                CollectionType.COLLECTION, CollectionType.REMAINING, CollectionType.WANTED -> Preferences
                    .backgroundCounterGeneral()
            }

            // The label is made invisible when the preference returns true and visible when it
            // returns false.
            requireView().findViewById<TextView>(R.id.backgroundCounterLabel).visibility = when (backgroundCounter) {
                true -> {
                    View.INVISIBLE
                }
                false -> {
                    View.VISIBLE
                }
            }

            requireView().findViewById<IconButton>(R.id.scanButton).visibility =
                when (Preferences.userExperimentAvailable(FeatureFlags.Feature.BarcodeScanning)) {
                    true -> View.VISIBLE
                    false -> View.GONE
                }

            this.viewModel.shouldShowAlternativeHeader()

            requireView().findViewById<IconButton>(R.id.menuButton).setBackgroundColor(
                resources.getColor(ColorPalette.UIBackground.color()))

            // Hidden first on every refresh so an action removed from the view model also
            // disappears; shown with the view model's text and action when one exists.
            requireView().findViewById<LinearLayout>(R.id.genericActionView).visibility = View.GONE
            this.viewModel.genericButtonAction?.let { action ->
                requireView().findViewById<LinearLayout>(R.id.genericActionView).visibility = View.VISIBLE
                requireView().findViewById<FButton>(R.id.genericActionButton).text = this.viewModel
                    .genericButtonText
                requireView().findViewById<FButton>(R.id.genericActionButton).setOnClickListener {
                    action.invoke()
                }
            }

            this.updateEmptyState()

            this.updateIndexBar()
        }
    }

    private fun updateEmptyState() {
        if (this.viewModel.shouldShowEmptyState()) {
            this.showEmptyState()
        } else {
            this.hideEmptyState()
        }
    }

    /**
     * Does nothing until the empty-state fragment has been created.
     */
    private fun hideEmptyState() {
        this.emptyStateFragment?.let {
            this.childFragmentManager.beginTransaction().hide(it).commitAllowingStateLoss()
        }
    }

    /**
     * Shows the existing fragment, or creates it once with the view model's title, icon and
     * buttons. The tag includes the collection type, and commitAllowingStateLoss allows the
     * transaction even after the state has been saved.
     */
    private fun showEmptyState() {
        this.emptyStateFragment?.let {
            this.childFragmentManager.beginTransaction().show(it).commitAllowingStateLoss()
            return
        }

        val tag = "emptystate${this.collectionType}"

        if (this.collectorApp != null &&
            this.emptyStateFragment == null) {
            val fragment = EmptyStateFragment.newInstance(title = this.viewModel.emptyStateTitle,
                subTitle = this.viewModel.emptyStateSubTitle(),
                iconResource = this.viewModel.emptyStateIconResource(),
                buttons = this.viewModel.buttons())
            this.emptyStateFragment = fragment

            this.childFragmentManager
                .beginTransaction()
                .add(requireView().findViewById<ConstraintLayout>(R.id.emptyStateContainer)
                    .id, fragment, tag)
                .commitAllowingStateLoss()
        }
    }

    /**
     * Full rebind of the list plus empty state, index bar and counter text; unlike
     * didUpdateCollection it does not run refreshView.
     */
    override fun didRequestRefresh() {
        this.adapter.notifyDataSetChanged()
        this.updateEmptyState()
        this.updateIndexBar()
        requireView().findViewById<TextView>(R.id.backgroundCounterLabel).text =
            this.viewModel.backgroundText()
    }

    /**
     * Rebuilds with the current filter; the visualisation is chosen again from the collection
     * type.
     */
    override fun didToggleVisualisation() {
        this.forceRefresh()
    }

    /**
     * Each index is notified independently, e.g. added 5 and removed 2 gives an insert and a
     * removal, before refreshView redraws the decorations.
     */
    override fun didUpdateCollection(addedIndex: Int?, removedIndex: Int?, updatedIndex: Int?) {
        if (addedIndex != null) {
            this.adapter.notifyItemInserted(addedIndex)
        }
        if (removedIndex != null) {
            this.adapter.notifyItemRemoved(removedIndex)
        }
        if (updatedIndex != null) {
            this.adapter.notifyItemChanged(updatedIndex)
        }
        this.refreshView()
    }

    override fun didRequestGameDetail(game: Game) {
        // Remembered so onResume can reopen the search keyboard when the user comes back from the
        // detail screen.
        val shouldReopen = this.searching && requireView().findViewById<EditText>(R.id.searchField).text.isNotEmpty()
        this.shouldReopenKeyboard = shouldReopen

        this.collectorApp?.let {
            ActivityCoordinator.openGameDetail(game, it, this.activity!!)
        }
    }
}
