/*
 * Turns lists of installed, downloadable, freebie and purchasable collector apps into the rows of
 * the overview RecyclerView. The constructor builds one fixed list of CellType values in display
 * order, and search() swaps the displayed list between that full list and a filtered copy.
 * getItemViewType maps each cell to an integer id, onCreateViewHolder turns that id into the
 * matching nested holder, and onBindViewHolder casts the holder back and hands it the callbacks
 * passed to the constructor. Console rows poll their view model once a second while a spinner
 * shows, and onViewRecycled stops that polling.
 */
package org.sydevio.retrogamecollector.ui.overview

import android.content.Context
import android.os.Handler
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.budiyev.android.circularprogressbar.CircularProgressBar
import com.joanzapata.iconify.widget.IconButton
import com.joanzapata.iconify.widget.IconTextView

import info.hoang8f.widget.FButton

import java.lang.ref.WeakReference

import org.sydevio.retrogamecollector.R
import org.sydevio.retrogamecollector.coordinator.ActivityCoordinator
import org.sydevio.retrogamecollector.coordinator.LoginCoordinator
import org.sydevio.retrogamecollector.coordinator.Preferences
import org.sydevio.retrogamecollector.datasource.PurchaseValidator
import org.sydevio.retrogamecollector.model.CollectorApp
import org.sydevio.retrogamecollector.ui.components.AddCustomCollectionView
import org.sydevio.retrogamecollector.ui.components.RoundedIconTextStamp
import org.sydevio.retrogamecollector.ui.components.SimpleView
import org.sydevio.retrogamecollector.util.inflate

class OverviewConsoleAdapter(
    private val availableApps: List<CollectorApp>,
    downloadableApps: List<CollectorApp>,
    purchasableApps: List<CollectorApp>,
    freebieApps: List<CollectorApp>,
    private val appIconDatasource: AppIconDatasource,
    val context: Context,
    private val onManageSubscriptions: () -> Unit,
    private val onResubscribe: () -> Unit,
    private val onCloseSubscriptionExpiration: () -> Unit,
    private val onSelect: (CollectorApp, ConsoleCellViewModel.Status) -> Unit,
    private val onEdit: (CollectorApp) -> Unit,
    private val onFreebieSelect: (CollectorApp) -> Unit,
    private val onSelectFavoritesItem: (OverviewFavoritesBarViewModel.ContentItem) -> Unit,
    private val onRequestGlobalSearch: () -> Unit,
    private val onRequestGlobalCollection: () -> Unit,
    private val onRequestWidgetsSorting: (listItems: List<SortingListItem>) -> Unit,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * The full row list built once in init; search() always filters from it, so earlier searches
     * never narrow later ones.
     */
    private val referenceCells: List<CellType>
    /**
     * The rows actually shown, either referenceCells itself or a filtered copy; every adapter
     * callback reads positions from this list.
     */
    private var cells: List<CellType>

    init {
        // An active subscription is recorded in preferences and hides the banner; without one, the
        // banner shows only if a subscription was recorded as active before.
        val showSubscriptionExpired = if (PurchaseValidator.subscriptionActive()) {
            Preferences.setWasSubscriptionActive(true)
            false
        } else {
            Preferences.wasSubscriptionActive()
        }
        // Both hide preferences apply only when at least one app is installed, so a user with no
        // installed consoles still sees the purchasable and downloadable sections.
        val hidePurchase = (Preferences.overviewHidePurchasableConsoles()
                && availableApps.isNotEmpty())
        val hideAvailableForDownloads = Preferences.overviewHideAvailableForDownload() && availableApps.isNotEmpty()
        // The favorites bar is always the first row, even when every app list is empty.
        val cells = mutableListOf<CellType>(
            CellType.FAVORITESBAR()
        )
        val isRegistered = LoginCoordinator.userLoggedIn()
        if (showSubscriptionExpired) {
            cells.add(CellType.SUBSCRIPTIONEXPIREDINFO())
        }
        if (availableApps.isNotEmpty()) {
            // Dashboard widgets first
            cells.add(CellType.WIDGETS())
        }
        if (availableApps.isNotEmpty()) {
            cells.add(CellType.HEADER(context.getString(R.string.yourCollection)))
            cells.add(CellType.GLOBALGAMES())
            cells.addAll(
                availableApps.map({ collectorApp ->
                    val viewModel =
                        ConsoleCellViewModel(
                            collectorApp,
                            appIconDatasource,
                            ConsoleCellViewModel.Status.Available,
                            context, isRegistered, onSelect, onEdit
                        )
                    CellType.CONSOLE(viewModel)
                })
            )
            // The custom-collections row appears only when at least one of the freebie and
            // purchasable lists is empty, and only under the installed consoles.
            if (freebieApps.isEmpty() || purchasableApps.isEmpty()) {
                cells.add(CellType.CUSTOMCOLLECTIONS())
            }
        }
        if (downloadableApps.isNotEmpty() && !hideAvailableForDownloads) {
            cells.add(CellType.HEADER(context.getString(R.string.availableForDownload)))
            cells.addAll(
                downloadableApps.map({ collectorApp ->
                    val viewModel =
                        ConsoleCellViewModel(
                            collectorApp,
                            appIconDatasource,
                            ConsoleCellViewModel.Status.Downloadable,
                            context, isRegistered, onSelect, onEdit
                        )
                    CellType.CONSOLE(viewModel)
                })
            )
        }

        // Freebies and purchasable apps are exclusive: when any freebie exists, the purchasable
        // section is skipped entirely. This header uses the same availableForDownload title as the
        // downloadable section above.
        if (freebieApps.isNotEmpty()) {
            cells.add(CellType.HEADER(context.getString(R.string.availableForDownload)))
            cells.add(CellType.FREEBIEHEADER())
            cells.addAll(
                freebieApps.map({ collectorApp ->
                    val viewModel =
                        ConsoleCellViewModel(
                            collectorApp,
                            appIconDatasource,
                            ConsoleCellViewModel.Status.Downloadable,
                            context, isRegistered, { app, status ->
                                onFreebieSelect(app)
                                // Freebie rows report the tap to onFreebieSelect first and then
                                // pass it on to the normal onSelect path with the same status.
                                onSelect(app, status)
                            }, onEdit
                        )
                    CellType.CONSOLE(viewModel)
                })
            )
        } else if (purchasableApps.isNotEmpty() && !hidePurchase) {
            cells.add(CellType.HEADER(context.getString(R.string.others)))
            cells.addAll(
                purchasableApps.map({ collectorApp ->
                    val viewModel =
                        ConsoleCellViewModel(
                            collectorApp,
                            appIconDatasource,
                            ConsoleCellViewModel.Status.Purchasable,
                            context, isRegistered, onSelect, onEdit
                        )
                    CellType.CONSOLE(viewModel)
                })
            )
        }
        this.referenceCells = cells
        this.cells = referenceCells
    }

    /**
     * Only swaps the list; nothing here notifies RecyclerView, so the caller has to refresh the
     * adapter for the change to appear.
     */
    fun search(text: String?) {
        if (text.isNullOrEmpty()) {
            this.cells = referenceCells
        } else {
            val curatedCells = mutableListOf<CellType>()
            for (cellType in referenceCells) {
                // Only console rows can match, on their brand and regional name joined by a space
                // and compared case-insensitively; headers and every other row are dropped while a
                // search is active. For example, brand "Sega" and regional name "Saturn" give
                // "Sega Saturn", which matches "a sat".
                val contains = when (cellType) {
                    is CellType.CONSOLE -> {
                        val brand = cellType.viewModel.collectorApp.settings.prefs_brand
                        val regionalName = cellType.viewModel.collectorApp.regionalName()
                        "$brand ${regionalName}".contains(text, ignoreCase = true)
                    }

                    is CellType.HEADER -> false
                    is CellType.FREEBIEHEADER -> false
                    is CellType.EMPTYSTATE -> false
                    is CellType.GLOBALGAMES -> false
                    is CellType.CUSTOMCOLLECTIONS -> false
                    is CellType.FAVORITESBAR -> false
                    is CellType.SUBSCRIPTIONEXPIREDINFO -> false
                    is CellType.WIDGETS -> false
                }
                if (contains) {
                    curatedCells.add(cellType)
                }
            }
            // When nothing matches, the list is replaced by one empty-state row, so the screen
            // never goes blank during a search.
            this.cells = if (curatedCells.any { it is CellType.CONSOLE }) curatedCells else listOf(
                CellType.EMPTYSTATE()
            )
        }
    }

    override fun getItemCount(): Int = cells.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Parity counts every row, headers included, so alternate shading depends on where a
        // console sits in the current list; a console at position 4 is alternate, at position 5 it
        // isn't.
        val alternative = position % 2 == 0
        val cell = cells[position]
        // Each cast relies on getItemViewType and onCreateViewHolder mapping this cell type to the
        // same holder class; a mismatch throws ClassCastException here.
        when (cell) {
            is CellType.CONSOLE -> (holder as ConsoleCellHolder).apply {
                cell.viewModel.isAlternate = alternative
                bind(cell.viewModel)
            }
            is CellType.HEADER -> (holder as HeaderHolder).apply {
                bind(cell.title)
            }
            is CellType.FREEBIEHEADER -> {
            }

            is CellType.CUSTOMCOLLECTIONS -> (holder as CustomCollectionsHolder).apply {
                configure()
            }

            is CellType.SUBSCRIPTIONEXPIREDINFO -> (holder as SubscriptionExpirationHolder).apply {
                bind(onManageSubscriptions, onResubscribe, onCloseSubscriptionExpiration)
            }

            is CellType.GLOBALGAMES -> (holder as GlobalShortcutsHolder).apply {
                bind(onRequestGlobalCollection)
            }

            is CellType.FAVORITESBAR -> (holder as FavoritesBarCellHolder).apply {
                bind(context)
            }

            is CellType.WIDGETS -> (holder as WidgetsCellHolder).apply {
                bind(context, onRequestWidgetsSorting)
            }

            is CellType.EMPTYSTATE -> (holder as EmptyStateHolder).apply {
                bind(
                    context.getString(R.string.noMatchingConsoles),
                    context.getString(R.string.searchGamesInstead),
                    context.getString(R.string.searchGames),
                    onRequestGlobalSearch
                )
            }
        }

    }

    /**
     * Console holders drop their view model and pending refresh timers when recycled, so an
     * off-screen row stops polling.
     */
    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        (holder as? FavoritesBarCellHolder)?.willDie()
        (holder as? ConsoleCellHolder)?.willDie()
        super.onViewRecycled(holder)
    }

    /**
     * One subclass per kind of row; only CONSOLE and HEADER carry data.
     */
    sealed class CellType {
        class FAVORITESBAR : CellType()
        class WIDGETS : CellType()
        class GLOBALGAMES : CellType()
        class CONSOLE(val viewModel: ConsoleCellViewModel) : CellType()
        class HEADER(val title: String) : CellType()
        class FREEBIEHEADER : CellType()
        class EMPTYSTATE : CellType()
        class CUSTOMCOLLECTIONS : CellType()
        class SUBSCRIPTIONEXPIREDINFO : CellType()

        /**
         * The `when` is exhaustive over the sealed class, so a new row kind cannot compile until
         * it gets an id here.
         */
        fun viewType(): Int {
            return when (this) {
                is FAVORITESBAR -> favoritesBarViewId
                is WIDGETS -> widgetsViewId
                is GLOBALGAMES -> globalGamesViewId
                is HEADER -> headerViewId
                is FREEBIEHEADER -> freebieHeaderViewId
                is CONSOLE -> consoleViewId
                is EMPTYSTATE -> emptyStateViewId
                is CUSTOMCOLLECTIONS -> customCollectionsViewId
                is SUBSCRIPTIONEXPIREDINFO -> subscriptionExpiredInfoId
            }
        }

        /**
         * View type ids handed to RecyclerView; they must stay distinct, since onCreateViewHolder
         * picks the holder class by id alone.
         */
        companion object {
            const val consoleViewId = 0
            const val headerViewId = 1
            const val freebieHeaderViewId = 2
            const val favoritesBarViewId = 3
            const val emptyStateViewId = 4
            const val widgetsViewId = 5
            const val globalGamesViewId = 6
            const val customCollectionsViewId = 7
            const val subscriptionExpiredInfoId = 8
        }
    }

    /**
     * Holders are created per view type, not per row, so the favorites bar and widgets view models
     * built here are new for each holder RecyclerView creates.
     */
    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {
        return when (viewType) {
            CellType.consoleViewId -> ConsoleCellHolder(
                parent.inflate(
                    R.layout.overview_cell,
                    false
                )
            )

            CellType.headerViewId -> HeaderHolder(
                parent.inflate(R.layout.collection_list_header, false)
            )

            // The freebie header reuses HeaderHolder with its own layout; onBindViewHolder never
            // binds it, so it shows whatever that layout holds.
            CellType.freebieHeaderViewId -> HeaderHolder(
                parent.inflate(R.layout.overview_freebie_cell, false)
            )

            // The favorites bar view model is built from the installed apps only.
            CellType.favoritesBarViewId -> FavoritesBarCellHolder(
                parent.inflate(
                    R.layout.overview_favoritesbar_cell,
                    false
                ), OverviewFavoritesBarViewModel(context, availableApps), onSelectFavoritesItem
            )

            CellType.emptyStateViewId -> EmptyStateHolder(
                parent.inflate(R.layout.fragment_empty_state, false)
            )

            CellType.widgetsViewId -> WidgetsCellHolder(
                parent.inflate(
                    R.layout.overview_widgets_cell,
                    false
                ),
                OverviewWidgetsViewModel(
                    context,
                    OverviewWidgetsViewModel.Mode.Overview,
                    appIconDatasource,
                    null
                )
            )

            CellType.globalGamesViewId -> GlobalShortcutsHolder(
                parent.inflate(
                    R.layout.overview_global_shortcuts,
                    false
                ), GlobalShortcutsViewModel(context)
            )

            CellType.customCollectionsViewId -> CustomCollectionsHolder(
                parent.inflate(R.layout.overview_custom_collections_cell, false)
            )

            CellType.subscriptionExpiredInfoId -> {
                SubscriptionExpirationHolder(
                    parent.inflate(
                        R.layout.overview_subscription_expired_cell,
                        false
                    )
                )
            }

            else -> HeaderHolder(parent.inflate(R.layout.overview_freebie_cell, false))
        }
    }

    override fun getItemViewType(position: Int): Int {
        val cellType = cells.get(position)
        return cellType.viewType()
    }

    /**
     * Banner row for a lapsed subscription, whose three buttons forward to the adapter's
     * subscription callbacks.
     */
    class SubscriptionExpirationHolder(
        v: View
    ) : RecyclerView.ViewHolder(v) {
        private var view: View = v

        fun bind(
            onManageSubscriptions: () -> Unit,
            onResubscribe: () -> Unit,
            onCloseSubscriptionExpiration: () -> Unit
        ) {
            // Listeners are set again on every bind, replacing any left from an earlier row.
            view.findViewById<Button>(R.id.manageButton).setOnClickListener { onManageSubscriptions() }
            view.findViewById<Button>(R.id.subscribeButton).setOnClickListener { onResubscribe() }
            view.findViewById<Button>(R.id.noShowButton).setOnClickListener { onCloseSubscriptionExpiration() }
        }
    }

    /**
     * Section title row; bind sets only the label text.
     */
    class HeaderHolder(
        v: View,
    ) : RecyclerView.ViewHolder(v), View.OnClickListener {
        private var view: View = v

        override fun onClick(v: View?) {
        }

        fun bind(title: String) {
            view.findViewById<TextView>(R.id.headerLabel).text = title
        }
    }

    /**
     * Row offering three buttons to start a new custom game, movie or book collection.
     */
    class CustomCollectionsHolder(
        v: View
    ) : RecyclerView.ViewHolder(v) {
        private var view: View = v
        fun configure() {
            // Each button gets its label, its type's icon name, and an action that opens the
            // custom console editor with a null second argument and that type.
            view.findViewById<AddCustomCollectionView>(R.id.addGameCollectionButton).config =
                AddCustomCollectionView.Config(
                    view.context.getString(R.string.addCustomGameCollection),
                    CollectorApp.CustomConsoleType.Game.icon().name,
                    { ActivityCoordinator.openEditCustomConsole(view.context , null, CollectorApp.CustomConsoleType.Game) }
                )
            view.findViewById<AddCustomCollectionView>(R.id.addMovieCollectionButton).config =
                AddCustomCollectionView.Config(
                    view.context.getString(R.string.addCustomMovieCollection),
                    CollectorApp.CustomConsoleType.Movie.icon().name,
                    { ActivityCoordinator.openEditCustomConsole(view.context, null, CollectorApp.CustomConsoleType.Movie) }
                )
            view.findViewById<AddCustomCollectionView>(R.id.addBookCollectionButton).config =
                AddCustomCollectionView.Config(
                    view.context.getString(R.string.addCustomBookCollection),
                    CollectorApp.CustomConsoleType.Book.icon().name,
                    { ActivityCoordinator.openEditCustomConsole(view.context, null, CollectorApp.CustomConsoleType.Book) }
                )
        }
    }

    /**
     * No-match row shown by search(); bind hides the image and repurposes the primary button.
     */
    class EmptyStateHolder(
        v: View
    ) : RecyclerView.ViewHolder(v), View.OnClickListener {
        private var view: View = v

        override fun onClick(v: View?) {
        }

        fun bind(title: String, description: String, buttonTitle: String, onTapButton: () -> Unit) {
            // The image is hidden and the button forced visible on every bind, whatever the layout
            // declares.
            view.findViewById<ImageView>(R.id.emptyStateImageView).visibility = View.GONE
            view.findViewById<FButton>(R.id.primaryButton).visibility = View.VISIBLE
            view.findViewById<TextView>(R.id.emptyStateTitleLabel).text = title
            view.findViewById<TextView>(R.id.emptyStateSubTitleLabel).text = description
            view.findViewById<FButton>(R.id.primaryButton).text = buttonTitle
            view.findViewById<FButton>(R.id.primaryButton).setOnClickListener {
                onTapButton()
            }
        }
    }

    /**
     * Dashboard widgets row whose nested vertical list is driven by the holder's own
     * OverviewWidgetsViewModel.
     */
    class WidgetsCellHolder(
        v: View, val viewModel: OverviewWidgetsViewModel
    ) : RecyclerView.ViewHolder(v), View.OnClickListener {
        private var view: View = v

        override fun onClick(v: View?) {
        }

        fun bind(context: Context, onRequestWidgetsSorting: (listItems: List<SortingListItem>) -> Unit) {
            // The sorting items are read from the view model at tap time, not at bind time, so
            // they reflect its state when tapped.
            view.findViewById<LinearLayout>(R.id.configureButton).setOnClickListener {
                val items = viewModel.sortingItems()
                onRequestWidgetsSorting(items)
            }
            // A new nested adapter and layout manager are attached on every bind.
            view.findViewById<RecyclerView>(R.id.recyclerView).adapter =
                OverviewWidgetsViewModelAdapter(
                    context,
                    viewModel
                )
            view.findViewById<RecyclerView>(R.id.recyclerView).layoutManager =
                LinearLayoutManager(
                    context,
                    LinearLayoutManager.VERTICAL,
                    false
                )
        }
    }

    /**
     * Shortcut row for the global game collection; its details label follows the view model's
     * text.
     */
    class GlobalShortcutsHolder(
        v: View,
        private val viewModel: GlobalShortcutsViewModel
    ) : RecyclerView.ViewHolder(v) {
        private var view: View = v

        private fun updateText() {
            // An empty text collapses the label so the row doesn't keep blank space for it.
            view.findViewById<TextView>(R.id.detailsLabel).visibility =
                if (viewModel.text.isEmpty()) View.GONE else View.VISIBLE
            view.findViewById<TextView>(R.id.detailsLabel).text = viewModel.text
        }

        fun bind(onTapButton: () -> Unit) {
            // The view model's update hook points at this holder, so later text changes redraw
            // this row without a rebind; each bind replaces the hook.
            viewModel.onUpdate = {
                updateText()
            }
            updateText()
            // Tapping either the whole row or the open button runs the same callback.
            view.setOnClickListener { onTapButton() }
            view.findViewById<IconButton>(R.id.openCollectionButton).setOnClickListener { onTapButton() }
        }
    }

    /**
     * Horizontal strip of favorite items built from OverviewFavoritesBarViewModel.
     */
    class FavoritesBarCellHolder(
        v: View,
        val viewModel: OverviewFavoritesBarViewModel,
        val onSelect: (item: OverviewFavoritesBarViewModel.ContentItem) -> Unit
    ) : RecyclerView.ViewHolder(v), View.OnClickListener {
        private var view: View = v

        override fun onClick(v: View?) {
        }

        fun bind(context: Context) {
            // Null items coming from the bar's adapter are dropped by the let, so onSelect only
            // ever receives a non-null item.
            view.findViewById<RecyclerView>(R.id.recyclerView).adapter =
                OverviewFavoritesBarAdapter(
                    context,
                    viewModel,
                    { item -> item?.let(onSelect) }
                )
            view.findViewById<RecyclerView>(R.id.recyclerView).layoutManager =
                LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        }

        fun willDie() {
        }
    }

    /**
     * Feeds a console row's horizontal stat list with one stamp per entry of the view model's
     * stamps; each bind takes the list as it is at that moment.
     */
    class ConsoleCellStatAdapter(
        val viewModel: ConsoleCellViewModel
    ) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return StampHolder(parent.inflate(R.layout.rounded_icon_text_stamp_cell, false))
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            (holder as? StampHolder)?.bind(viewModel.stamps[position])
        }

        override fun getItemCount(): Int = viewModel.stamps.size

        class StampHolder(
            val v: View
        ) : RecyclerView.ViewHolder(v) {
            /**
             * The stamp is invalidated before its new config is set, and holders are reused across
             * positions, so every bind fully replaces the previous stamp.
             */
            fun bind(config: RoundedIconTextStamp.Config) {
                v.findViewById<RoundedIconTextStamp>(R.id.stamp).invalidate()
                v.findViewById<RoundedIconTextStamp>(R.id.stamp).config = config
            }
        }
    }

    /**
     * Row for a single console that shows its icon, title, stats, a progress spinner and open and
     * edit buttons, all read from ConsoleCellViewModel.
     */
    class ConsoleCellHolder(
        v: View
    ) : RecyclerView.ViewHolder(v), View.OnClickListener {
        /**
         * Null once the holder is recycled; updateView and the tap handlers then do nothing.
         */
        private var viewModel: ConsoleCellViewModel? = null
        private var view: View = v
        /**
         * Runs the once-a-second refresh that updateView schedules while the spinner is showing.
         */
        private val handler = Handler()

        override fun onClick(view: View?) {
        }

        fun bind(viewModel: ConsoleCellViewModel) {
            // The stat list is reset to a horizontal layout with zero padding on every bind.
            view.findViewById<RecyclerView>(R.id.collectionStatRecyclerView).apply {
                layoutManager = LinearLayoutManager(view.context, RecyclerView.HORIZONTAL, false)
            }
            view.findViewById<RecyclerView>(R.id.collectionStatRecyclerView)
                .setPadding(0, 0, 0, 0)
            this.viewModel = viewModel
            // The icon is cleared first so a recycled row doesn't show the previous console's icon
            // while the new one loads.
            view.findViewById<ImageView>(R.id.appIconView).setImageDrawable(null)
            // The local copy lets the icon callback use the view without going back through the
            // holder's property.
            val view = view
            viewModel.loadConsoleImage {
                // A late icon for a console this row no longer shows is dropped.
                if (this.viewModel === viewModel) view.findViewById<ImageView>(R.id.appIconView).setImageDrawable(it)
            }
            view.findViewById<SimpleView>(R.id.statusBar)
                .setBackgroundColor(viewModel.statusBarColor)
            view.findViewById<IconButton>(R.id.openConsoleButton)
                .setOnClickListener { didTapConsoleButton() }
            view.findViewById<IconTextView>(R.id.editConsoleButton)
                .setOnClickListener { didTapEditConsoleButton() }
            // The spinner is shown here and then updateView sets its final visibility from the
            // view model.
            view.findViewById<CircularProgressBar>(R.id.spinner).visibility = View.VISIBLE
            updateView()
        }

        /**
         * The view model handles the tap, then refreshes, and the row is redrawn once that refresh
         * reports back.
         */
        private fun didTapConsoleButton() {
            viewModel?.didTapActivate()
            viewModel?.refresh {
                updateView()
            }
        }

        private fun didTapEditConsoleButton() {
            viewModel?.didTapEdit()
            viewModel?.refresh {
                updateView()
            }
        }

        /**
         * Redraws the whole row from the view model and, while the spinner shows, schedules the
         * next refresh, so download or progress updates repeat about every second until
         * showSpinner turns false or willDie removes the callbacks.
         */
        private fun updateView() {
            val viewModel = viewModel ?: return
            // Alternate rows use opaque clouds; the others use belizeHole at alpha 26 of 255,
            // about 10 percent, for a light tint.
            if (viewModel.isAlternate) {
                view.setBackgroundColor(
                    viewModel.context.resources.getColor(R.color.clouds)
                )
                view.background.alpha = 255
            } else {
                view.setBackgroundColor(
                    viewModel.context.resources.getColor(R.color.belizeHole)
                )
                view.background.alpha = 26
            }
            updateStamps()
            view.findViewById<RecyclerView>(R.id.collectionStatRecyclerView).visibility =
                if (viewModel.showStatContainer) View.VISIBLE else View.GONE
            view.findViewById<CircularProgressBar>(R.id.spinner)
                .setIndeterminate(viewModel.spinIndefinetly)
            view.findViewById<CircularProgressBar>(R.id.spinner).visibility =
                if (viewModel.showSpinner) View.VISIBLE else View.INVISIBLE
            // The details label shows only when a subtitle exists and the stat list is hidden, so
            // the two never appear together.
            view.findViewById<TextView>(R.id.consoleDetailsLabel).visibility =
                if (viewModel.subtitle == null || viewModel.showStatContainer) View.GONE else View.VISIBLE
            view.findViewById<TextView>(R.id.consoleLabel).text = viewModel.title()
            view.findViewById<TextView>(R.id.consoleDetailsLabel).text = viewModel.subtitle
            view.findViewById<IconTextView>(R.id.editConsoleButton).visibility =
                (if (viewModel.showEditButton) View.VISIBLE else View.GONE)
            view.findViewById<IconButton>(R.id.openConsoleButton).text = viewModel.actionIcon
            // When showActionButton is false the open button is both dimmed to 60 percent and
            // disabled, so it stays visible but ignores taps.
            view.findViewById<IconButton>(R.id.openConsoleButton).alpha =
                if (viewModel.showActionButton) 1f else 0.6f
            view.findViewById<IconButton>(R.id.openConsoleButton).isEnabled =
                viewModel.showActionButton
            // Progress is set only in determinate mode; in indeterminate mode the bar animates on
            // its own.
            if (!viewModel.spinIndefinetly) {
                view.findViewById<CircularProgressBar>(R.id.spinner)
                    .setProgress(viewModel.spinnerProgress)
            }
            if (viewModel.showSpinner) {
                // Weak references keep a pending callback from holding a recycled holder or a
                // dropped view model in memory; if either is gone, the tick does nothing.
                val diffView = WeakReference(this)
                val weakViewModel = WeakReference(viewModel)
                handler.postDelayed({
                    weakViewModel.get()?.refresh {
                        diffView.get()?.updateView()
                    }
                }, 1000)
            }
        }

        /**
         * Attaches a new stat adapter on each update instead of changing the old one, so the
         * stamps always match the view model's current stamps.
         */
        private fun updateStamps() {
            val viewModel = this.viewModel ?: return
            val recyclerStampsView =
                view.findViewById<RecyclerView>(R.id.collectionStatRecyclerView)
            recyclerStampsView.adapter = ConsoleCellStatAdapter(viewModel)
        }

        /**
         * Clearing the view model makes late refresh results skip updateView, removing every
         * handler message stops the polling loop, and the open button's listener is cleared.
         */
        fun willDie() {
            this.viewModel = null
            handler.removeCallbacksAndMessages(null)
            view.findViewById<IconButton>(R.id.openConsoleButton).setOnClickListener(null)
        }
    }

}
