/*
 * Shows a list of games from several collector apps, with three tabs (owned, wanted, search all),
 * a search field, an index scrubber and a popup menu. The view model and the initial search text
 * come in as intent extras, and every later change goes through the view model. The view model
 * answers through callbacks, and each callback calls updateView, which sends cell types, scrubber
 * indexes and the empty-state flag to the adapter and the views. Two pieces of state link the
 * calls: requestedGame and requestedApp are set when a detail screen opens and read in
 * onActivityResult, and lastCellTypes is stored by updateView and read by
 * didUpdateRequiringRefresh.
 */
package org.sydevio.retrogamecollector.ui.globallist

import android.app.Activity
import android.content.Intent
import android.content.res.ColorStateList
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.joanzapata.iconify.IconDrawable
import com.joanzapata.iconify.fonts.FontAwesomeIcons
import com.joanzapata.iconify.fonts.MaterialIcons
import com.joanzapata.iconify.widget.IconButton

import org.sydevio.retrogamecollector.R
import org.sydevio.retrogamecollector.coordinator.ActivityCoordinator
import org.sydevio.retrogamecollector.datasource.ColorPalette
import org.sydevio.retrogamecollector.model.CollectionFilter
import org.sydevio.retrogamecollector.model.CollectorApp
import org.sydevio.retrogamecollector.model.Game
import org.sydevio.retrogamecollector.ui.components.EmptyStateView
import org.sydevio.retrogamecollector.ui.components.PGNavigationBarView
import org.sydevio.retrogamecollector.ui.components.PGScrubber
import org.sydevio.retrogamecollector.ui.components.PopupMenu
import org.sydevio.retrogamecollector.util.PGDialog
import org.sydevio.retrogamecollector.util.Utils
import org.sydevio.retrogamecollector.util.objectFor

class GlobalListActivity : AppCompatActivity(), GlobalListRecyclerAdapterDelegate {

    /**
     * Holds the game whose detail screen is open, so the gameDetailResultCode branch of
     * onActivityResult knows what changed; it is cleared again after that result is handled.
     */
    private var requestedGame: Game? = null
    private var requestedApp: CollectorApp? = null
    /**
     * The last list delivered by viewModel.cellTypes. It stays null until the first callback, and
     * until then didUpdateRequiringRefresh returns false without refreshing.
     */
    private var lastCellTypes: List<GlobalListViewModel.CellType>? = null

    private var adapter: GlobalListRecyclerAdapter? = null

    private var viewModel: GlobalListViewModel? = null

    // PopupMenu

    private val popupMenu: PopupMenu by lazy {
        // Lazy, so the navigation bar is only looked up on the first showMenu call, after
        // setContentView has run; the popup is anchored to the bar's left icon button.
        val navigationBarView = findViewById<PGNavigationBarView>(R.id.navigationBar)
        PopupMenu(this, (navigationBarView.findViewById(R.id.leftIconButton) as IconButton))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_global_list)
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.recyclerView).setBackgroundColor(resources.getColor(R.color.transparentClouds))
        adapter = GlobalListRecyclerAdapter(this).apply {
            delegate = this@GlobalListActivity
        }
        findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
        findViewById<RecyclerView>(R.id.recyclerView).setPadding(0, 0, 0, 0)

        // If the extra is missing or is not a GlobalListViewModel, viewModel stays null, and
        // updateView, searching and tab switching then do nothing.
        val viewModel = intent.objectFor(inputViewModel) as? GlobalListViewModel
        this.viewModel = viewModel

        val searchText = intent.objectFor(inputInitialSearchText) as? String
        // updateView runs once right away with the current state, then again when the initial
        // search finishes. The second argument to search is true only for this initial call.
        updateView()
        viewModel?.search(searchText, true) { updateView() }

        // The initial text is set before the watcher is attached, so it does not start a second
        // search through onTextChanged.
        findViewById<EditText>(R.id.searchField).setText(searchText)
        findViewById<EditText>(R.id.searchField).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(p0: Editable?) {}

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                // Uses the local viewModel captured in onCreate, so the null check smart-casts.
                // Each text change starts a new search, and its result reaches the screen through
                // updateView.
                if (viewModel != null) {
                    viewModel.search(p0?.toString()) { updateView() }
                }
            }
        })

        // Each tab container switches the list. Tapping the tab that is already selected does
        // nothing, because of the guard in showTabContents.
        findViewById<LinearLayout>(R.id.collectionContainer).setOnClickListener { showTabContents(GlobalListViewModel.ListType.Owned) }
        findViewById<LinearLayout>(R.id.wantedContainer).setOnClickListener { showTabContents(GlobalListViewModel.ListType.Wanted) }
        findViewById<LinearLayout>(R.id.searchAllContainer).setOnClickListener { showTabContents(GlobalListViewModel.ListType.Search) }
        findViewById<LinearLayout>(R.id.bottomContainer).setBackgroundColor(resources.getColor(ColorPalette.UITabBackground.color()))
        findViewById<TextView>(R.id.collectionLabel).setTextColor(resources.getColor(ColorPalette.UITabUnselected.color()))
        findViewById<TextView>(R.id.wantedLabel).setTextColor(resources.getColor(ColorPalette.UITabUnselected.color()))
        findViewById<TextView>(R.id.searchAllLabel).setTextColor(resources.getColor(ColorPalette.UITabUnselected.color()))
        findViewById<LinearLayout>(R.id.contentContainer).setBackgroundColor(resources.getColor(ColorPalette.CollectionListBackground.color()))

        // The background image and its tint are only applied when Utils.isAndroid7OrOlder is
        // false.
        if (!Utils.isAndroid7OrOlder()) {
            findViewById<AppCompatImageView>(R.id.backgroundImageView).setImageDrawable(ContextCompat.getDrawable(this, R.drawable.collectionlist_background))
            findViewById<AppCompatImageView>(R.id.backgroundImageView).backgroundTintList = ColorStateList.valueOf(resources.getColor(ColorPalette.CollectionListBackground.color()))
        }
    }

    /**
     * Returns early when the tab is already selected, unless force is true.
     */
    private fun showTabContents(listType: GlobalListViewModel.ListType, force: Boolean = false) {
        if (listType == viewModel?.selectedList && force == false) return
        // Clearing the field fires the text watcher, so a search for the empty text is sent before
        // reset and updateSelectedList run.
        findViewById<EditText>(R.id.searchField).setText(null)
        findViewById<EditText>(R.id.searchField).clearFocus()
        viewModel?.reset()
        // updateView runs twice: right away, so the tab highlight changes at once, and again when
        // the view model has finished switching lists.
        viewModel?.updateSelectedList(listType) { updateView() }
        updateView()
    }

    /**
     * The list, the scrubber and the empty state are set inside the cellTypes callback. The bottom
     * bar, titles, filter color and tab highlight are set at once from the view model's current
     * state.
     */
    internal fun updateView() {
        val viewModel = viewModel
        if (viewModel != null) {
            viewModel.cellTypes { cellTypes, indexes, shouldShowEmptyState ->
                lastCellTypes = cellTypes
                adapter?.update(cellTypes)
                updateIndexBar(indexes)
                findViewById<EmptyStateView>(R.id.emptyStateView).visibility = if (shouldShowEmptyState) View.VISIBLE else View.GONE
                // The empty state and the RecyclerView are always shown in turn: when one is
                // VISIBLE the other is GONE.
                findViewById<RecyclerView>(R.id.recyclerView).visibility = if (shouldShowEmptyState) View.GONE else View.VISIBLE
            }

            findViewById<LinearLayout>(R.id.bottomContainer).visibility = if (viewModel.showBottomBar()) View.VISIBLE else View.GONE

            findViewById<EmptyStateView>(R.id.emptyStateView).configure(viewModel.title(), getString(R.string.noMatchesFound), null, true)

            // The left button opens the popup menu. The right button closes the screen with
            // RESULT_OK.
            findViewById<PGNavigationBarView>(R.id.navigationBar).configure(
                    viewModel.title(),
                    PGNavigationBarView.ButtonAction("", { showMenu() }, getString(R.string.iconMenu)),
                    PGNavigationBarView.ButtonAction("", { setResult(Activity.RESULT_OK); finish() }, getString(R.string.iconClose)), )
            // The menu icon turns greenSea while a filter is active, and clouds otherwise.
            findViewById<PGNavigationBarView>(R.id.navigationBar).findViewById<IconButton>(R.id.leftIconButton).setTextColor(
                if (viewModel.filterActive()) resources.getColor(R.color.greenSea) else resources.getColor(R.color.clouds))

            selectButton(viewModel)
            updateIndicator(viewModel)
        }
    }

    /**
     * The menu order is filter, export, release year, random. Items left null are dropped by
     * listOfNotNull.
     */
    private fun showMenu() {
        val selectedList = viewModel?.selectedList
        val currentViewModel = viewModel

        // Export is offered only when there is a view model and the selected list reports itself
        // exportable.
        val exportItem = if (currentViewModel == null || selectedList == null || !selectedList.exportable()) null else
            PopupMenu.PopupItem(0, IconDrawable(this, FontAwesomeIcons.fa_share).colorRes(R.color.asbestos), getString(R.string.export), false) { onDidTapExport() }

        val filterItem = PopupMenu.PopupItem(0, IconDrawable(this, FontAwesomeIcons.fa_filter).colorRes(R.color.asbestos), getString(R.string.filter), viewModel?.filterActive() ?: false) { showFilter() }
        val randomItem = PopupMenu.PopupItem(0, IconDrawable(this, MaterialIcons.md_local_pizza).colorRes(R.color.asbestos), getString(R.string.randomGame), false) { showRandomGame() }

        // The release-year overview is offered only on the Owned tab.
        val releaseYearItem = if (viewModel?.selectedList != GlobalListViewModel.ListType.Owned) null else
            PopupMenu.PopupItem(0, IconDrawable(this, FontAwesomeIcons.fa_clock_o), getString(R.string.releaseYear), false) { ActivityCoordinator.openReleaseYearOverview(this@GlobalListActivity) }

        popupMenu.show(listOfNotNull(filterItem, exportItem, releaseYearItem, randomItem))
    }

    private fun showFilter() {
        val filter = viewModel?.filter
        if (filter != null) {
            ActivityCoordinator.openGlobalCollectionFilter(this, filter)
        }
    }

    private fun showRandomGame() {
        // If the view model finds no game, a dialog shows the empty-collection title. Otherwise
        // the game opens by the same path as tapping a row.
        viewModel?.randomGame { gameApp ->
            if (gameApp == null) {
                PGDialog.ok(this, this.getString(R.string.oops), getString(R.string.collection_list_emptyState_title)).show()
            } else {
                didRequestGameDetail(gameApp.game, gameApp.app)
            }
        }
    }

    private fun onDidTapExport() {
        // A null or empty collection shows the no-matches dialog instead of exporting.
        viewModel?.currentCollection { collection ->
            if (collection == null || collection.isEmpty()) {
                PGDialog.ok(this, this.getString(R.string.oops), getString(R.string.noMatchesFound)).show()
                return@currentCollection
            }

            Utils.export(collection, this, false)
        }
    }

    private fun updateIndexBar(indexes: List<PGScrubber.Index>) {
        findViewById<PGScrubber>(R.id.scrubber).update(indexes)
        // The handler is set again on every update. It treats index.tag as an adapter position and
        // scrolls that row to the top with offset 0.
        findViewById<PGScrubber>(R.id.scrubber).onSelectIndex = { index ->
            (findViewById<RecyclerView>(R.id.recyclerView).layoutManager as? LinearLayoutManager)
                ?.scrollToPositionWithOffset(index.tag, 0)
        }
    }

    /**
     * Every tab icon is first tinted unselected, then only the current one gets the selected tint.
     * For example, on Wanted the collection and search-all icons stay unselected.
     */
    private fun selectButton(viewModel: GlobalListViewModel) {
        val unselected = ContextCompat.getColor(this, ColorPalette.UITabUnselected.color())
        val selected = ContextCompat.getColor(this, ColorPalette.UITabSelected.color())

        val buttons = arrayOf(
            findViewById<AppCompatImageView>(R.id.collectionButton),
            findViewById<AppCompatImageView>(R.id.wantedButton),
            findViewById<AppCompatImageView>(R.id.searchAllButton)
        )
        buttons.forEach { b -> b.imageTintList = ColorStateList.valueOf(unselected) }

        val button = when (viewModel.selectedList) {
            GlobalListViewModel.ListType.Owned -> findViewById<AppCompatImageView>(R.id.collectionButton)
            GlobalListViewModel.ListType.Wanted -> findViewById<AppCompatImageView>(R.id.wantedButton)
            GlobalListViewModel.ListType.Search -> findViewById<AppCompatImageView>(R.id.searchAllButton)
        }
        button?.imageTintList = ColorStateList.valueOf(selected)
    }

    private fun updateIndicator(viewModel: GlobalListViewModel) {
        val indicators = arrayOf(
            findViewById<View>(R.id.collectionIndicator),
            findViewById<View>(R.id.wantedIndicator),
            findViewById<View>(R.id.searchAllIndicator)
        )
        // INVISIBLE rather than GONE keeps each indicator's space, so the tab layout does not
        // shift when the selection changes.
        indicators.forEach { i -> i.visibility = View.INVISIBLE }

        val indicator = when (viewModel.selectedList) {
            GlobalListViewModel.ListType.Owned -> findViewById<View>(R.id.collectionIndicator)
            GlobalListViewModel.ListType.Wanted -> findViewById<View>(R.id.wantedIndicator)
            GlobalListViewModel.ListType.Search -> findViewById<View>(R.id.searchAllIndicator)
        }
        indicator?.visibility = View.VISIBLE
    }

    override fun didRequestGameDetail(game: Game, app: CollectorApp) {
        // Stored before the detail screen opens, so that its result can be matched to this game
        // and app.
        requestedGame = game
        requestedApp = app
        ActivityCoordinator.openGameDetail(game, app, this)
        GlobalGameDatasource.updateAppTotals(listOf(app))
    }

    /**
     * Returns true only when updateView was called. The caller falls back to notifyDataSetChanged
     * when it returns false.
     */
    override fun didUpdateRequiringRefresh(game: Game, collectorApp: CollectorApp): Boolean {
        val lastCellTypes = lastCellTypes ?: return false

        GlobalGameDatasource.updateAppTotals(listOf(collectorApp))

        val viewModel = viewModel
        if (viewModel != null && viewModel.shouldRefresh(game, lastCellTypes)) {
            updateView()
            return true
        }

        return false
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // A result other than OK returns here. requestedGame and requestedApp keep their values
        // until the next detail request overwrites them.
        if (resultCode != Activity.RESULT_OK) return

        when (requestCode) {
            // returning from the game detail
            ActivityCoordinator.gameDetailResultCode -> {
                val game = requestedGame
                val app = requestedApp
                if (game != null && app != null) {
                    // When no full refresh was needed, notifyDataSetChanged still redraws the rows
                    // with the data already loaded.
                    val didRefresh = didUpdateRequiringRefresh(game, app)
                    if (!didRefresh) adapter?.notifyDataSetChanged()
                } else {
                    adapter?.notifyDataSetChanged()
                }

                requestedGame = null
                requestedApp = null
            }
            // returning from the collection filter
            ActivityCoordinator.globalCollectionFilterResultCode -> {
                // The filter comes back under the "filter" extra. If it is missing or has another
                // type, the current filter and list stay as they are.
                val filter = data?.objectFor("filter") as? CollectionFilter
                if(filter != null) {
                    viewModel?.filter = filter
                    updateView()
                }
            }
        }
    }

    companion object {

        /**
         * Intent extra keys read in onCreate through objectFor: the view model, and an optional
         * starting search text.
         */
        const val inputViewModel = "inputglobalListViewModel"
        const val inputInitialSearchText = "initialSearchText"
    }
}
