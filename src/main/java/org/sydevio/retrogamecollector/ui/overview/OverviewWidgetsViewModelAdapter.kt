/*
 * Shows the overview screen's widget cards in a RecyclerView, one card per entry in the view
 * model's widgetItems. getItemViewType passes each item's identifier raw value to
 * onCreateViewHolder. That method picks a holder subclass and inflates the shared overview_widget
 * frame into it. onBindViewHolder then casts the holder back to that subclass and binds the item's
 * own widget view model. The base holder puts a widget-specific layout inside the frame and keeps
 * a minimized flag stored per identifier. Each subclass redraws when its view model fires
 * onUpdate, and again whenever a collapsed card is expanded.
 */
package org.sydevio.retrogamecollector.ui.overview

import android.content.Context
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.LayoutRes
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.joanzapata.iconify.widget.IconTextView
import com.squareup.picasso.Picasso
import org.sydevio.retrogamecollector.R
import org.sydevio.retrogamecollector.coordinator.ActivityCoordinator
import org.sydevio.retrogamecollector.ui.components.SimpleView
import org.sydevio.retrogamecollector.ui.globallist.GlobalGameDatasource
import org.sydevio.retrogamecollector.util.Analytics
import org.sydevio.retrogamecollector.util.PGDialog
import org.sydevio.retrogamecollector.util.Utils
import org.sydevio.retrogamecollector.util.inflate
import org.sydevio.retrogamecollector.coordinator.SessionManager

class OverviewWidgetsViewModelAdapter(context: Context,
                                               val viewModel: OverviewWidgetsViewModel
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // fromValue turns the view type back into an identifier, and an unknown value (null) falls
        // back to a spotlight holder. AuctionWatch, Market and Auctions all share
        // AuctionWatchCellHolder. The identifier passed to it decides which minimized flag the
        // card reads and whether its config controls show.
        return when(OverviewWidgetsViewModel.WidgetIdentifier.fromValue(viewType)) {
            null -> GameSpotLightCellHolder(parent.inflate(R.layout.overview_widget, attachToRoot = false),
                viewModel.mode.position())
            OverviewWidgetsViewModel.WidgetIdentifier.GameSpotlight -> GameSpotLightCellHolder(parent.inflate(R.layout.overview_widget, attachToRoot = false), viewModel.mode.position())
            OverviewWidgetsViewModel.WidgetIdentifier.RetroGameDaily -> RetroGameDailyCellHolder(parent.inflate(R.layout.overview_widget, attachToRoot = false), viewModel.mode.position())
            OverviewWidgetsViewModel.WidgetIdentifier.AuctionWatch -> AuctionWatchCellHolder(parent.inflate(R.layout.overview_widget, attachToRoot = false), viewModel.mode.position(), OverviewWidgetsViewModel.WidgetIdentifier.AuctionWatch)
            OverviewWidgetsViewModel.WidgetIdentifier.Market -> AuctionWatchCellHolder(parent.inflate(R.layout.overview_widget, attachToRoot = false), viewModel.mode.position(), OverviewWidgetsViewModel.WidgetIdentifier.Market)
            OverviewWidgetsViewModel.WidgetIdentifier.RecentlyAdded -> RecentlyAddedCellHolder(parent.inflate(R.layout.overview_widget, attachToRoot = false), viewModel.mode.position())
            OverviewWidgetsViewModel.WidgetIdentifier.Auctions -> AuctionWatchCellHolder(parent.inflate(R.layout.overview_widget, attachToRoot = false), viewModel.mode.position(), OverviewWidgetsViewModel.WidgetIdentifier.Auctions)
        }
    }

    override fun getItemViewType(position: Int): Int {
        // The item's identifier must match its WidgetItem subclass, because onBindViewHolder casts
        // the holder made for this view type to the holder that subclass expects. A mismatch fails
        // the cast at bind time.
        return viewModel.widgetItems[position].viewIdentifier.rawValue
    }

    override fun getItemCount(): Int {
        return viewModel.widgetItems.count()
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item: OverviewWidgetsViewModel.WidgetItem = viewModel.widgetItems[position]
        // Each branch relies on the holder having been created from the same item's identifier.
        // For example, a Market item gets an AuctionWatchCellHolder from onCreateViewHolder, and
        // its view model goes to that holder's bind.
        when (item) {
            is OverviewWidgetsViewModel.WidgetItem.GameSpotlight -> {
                with(holder as GameSpotLightCellHolder) {
                    bind(item.viewModel)
                }
            }
            is OverviewWidgetsViewModel.WidgetItem.RetroGameDaily -> {
                with(holder as RetroGameDailyCellHolder) {
                    bind(item.viewModel)
                }
            }
            is OverviewWidgetsViewModel.WidgetItem.AuctionWatch -> {
                with(holder as AuctionWatchCellHolder) {
                    bind(item.viewModel)
                }
            }
            is OverviewWidgetsViewModel.WidgetItem.Auctions -> {
                with(holder as AuctionWatchCellHolder) {
                    bind(item.viewModel)
                }
            }
            is OverviewWidgetsViewModel.WidgetItem.RecentlyAdded -> {
                with(holder as RecentlyAddedCellHolder) {
                    bind(item.viewModel)
                }
            }
            is OverviewWidgetsViewModel.WidgetItem.Market -> {
                with(holder as AuctionWatchCellHolder) {
                    bind(item.viewModel)
                }
            }
        }
    }

    /**
     * maxHeight is in dp and is converted to pixels for the expanded card, 140 unless a subclass
     * overrides it. viewLayout is the inner layout that setChildView inflates into
     * widgetChildConstraintLayout.
     */
    open class OverviewWidgetCellHolder(
        private val view: View,
        @LayoutRes private val viewLayout: Int,
        private val maxHeight: Float = 140E0F,
        private val identifier: OverviewWidgetsViewModel.WidgetIdentifier,
        private val position: OverviewWidgetsViewModel.Position
    ) : RecyclerView.ViewHolder(view), View.OnClickListener {

        /**
         * Subclasses find their views through this reference. Minimizing empties the container
         * without clearing it, so until the next expand, updates write into a layout that is no
         * longer attached.
         */
        var child: View? = null
        private var onChildClick: (() -> Unit)? = null
        /**
         * The starting state comes from OverviewWidgetsViewModel for this identifier, so a card
         * the user collapsed comes up collapsed again when a new holder is created.
         */
        private var minimized: Boolean = OverviewWidgetsViewModel.minimized(identifier)
        private var onViewUpdate: (() -> Unit)? = null

        /**
         * At this point onViewUpdate is still null, so the inner layout stays empty until a
         * subclass bind supplies data. When the card is expanded, updateHeight calls setChildView
         * again, replacing the layout inflated on the line before.
         */
        init {
            setChildView()
            updateHeight()
            view.findViewById<TextView>(R.id.configButton).setOnClickListener {  }
            view.findViewById<TextView>(R.id.minMaxButton).setOnClickListener { toggleHideShow() }
            view.findViewById<TextView>(R.id.titleTextView).setOnClickListener { toggleHideShow() }

            // The config controls appear only for configurable identifiers. INVISIBLE, unlike
            // GONE, keeps their space in the header layout.
            view.findViewById<TextView>(R.id.configButton).visibility = if (identifier.configurable()) View.VISIBLE else View.INVISIBLE
            view.findViewById<IconTextView>(R.id.configLabel).visibility = if (identifier.configurable()) View.VISIBLE else View.INVISIBLE
        }

        fun set(title: String) {
            view.findViewById<TextView>(R.id.titleTextView).text = title
        }

        /**
         * onViewUpdate runs after an expand, to fill the freshly inflated child. onChildClick is
         * read at tap time by the listener set in setChildView, so it may be stored after that
         * listener exists.
         */
        fun bind(onViewUpdate: () -> Unit, onChildClick: (() -> Unit)?) {
            this.onViewUpdate = onViewUpdate
            this.onChildClick = onChildClick
        }
        override fun onClick(v: View?) {
        }
        /**
         * Each call inflates a new inner layout and clears the container first, so it holds
         * exactly one child. The generated id is needed because ConstraintSet connections are
         * keyed by view id. The set clones the container's current constraints, pins all four
         * edges of the child to the container, and uses MATCH_CONSTRAINT so the child fills it.
         */
        private fun setChildView() {
            view.findViewById<ConstraintLayout>(org.sydevio.retrogamecollector.R.id.widgetChildConstraintLayout).apply {
                val layout: ConstraintLayout = ViewGroup.inflate(view.context, viewLayout, null) as ConstraintLayout
                layout.id = View.generateViewId()

                removeAllViews()
                addView(layout)

                val set = ConstraintSet()
                set.clone(this)
                set.connect(layout.id, ConstraintSet.TOP, this.id, ConstraintSet.TOP, 0)
                set.connect(layout.id, ConstraintSet.BOTTOM, this.id, ConstraintSet.BOTTOM, 0)
                // Inside apply, the bare id is the container's id, the same as this.id above.
                set.connect(layout.id, ConstraintSet.RIGHT, id, ConstraintSet.RIGHT, 0)
                set.connect(layout.id, ConstraintSet.LEFT, id, ConstraintSet.LEFT, 0)
                set.constrainWidth(layout.id, ConstraintSet.MATCH_CONSTRAINT)
                set.constrainHeight(layout.id, ConstraintSet.MATCH_CONSTRAINT)
                set.applyTo(this)

                child = layout
                // The listener goes through the field rather than capturing a value, so it calls
                // whichever onChildClick was last passed to bind.
                layout.setOnClickListener { onChildClick?.invoke() }
            }
        }

        /**
         * Height is 30dp when minimized and maxHeight otherwise. For example, a RetroGameDaily
         * card is 110dp expanded and 30dp collapsed. Collapsing removes the inner views. Expanding
         * inflates a blank layout and calls onViewUpdate to fill it again.
         */
        private fun updateHeight() {
            with (view.findViewById<ConstraintLayout>(R.id.overviewWidgetMainLayout)) {
                val layoutParams = layoutParams
                layoutParams.height = if (minimized) Utils.convertDpToPixels(30F, view.context) else Utils.convertDpToPixels(this@OverviewWidgetCellHolder.maxHeight, view.context)
                this.layoutParams = layoutParams
            }
            if (minimized) {
                view.findViewById<ConstraintLayout>(org.sydevio.retrogamecollector.R.id.widgetChildConstraintLayout).apply {
                    removeAllViews()
                }
            } else {
                setChildView()
                onViewUpdate?.invoke()
            }
            // Only one of the two arrow buttons is shown at a time. Their glyphs come from the
            // Position, so collapse and open icons can differ with where the widget sits.
            view.findViewById<IconTextView>(R.id.minimizeButton).visibility = if (minimized) View.GONE else View.VISIBLE
            view.findViewById<IconTextView>(R.id.maximizeButton).visibility = if (minimized) View.VISIBLE else View.GONE

            view.findViewById<IconTextView>(R.id.minimizeButton).text = position.iconCollapse(view.context)
            view.findViewById<IconTextView>(R.id.maximizeButton).text = position.iconOpen(view.context)
        }

        /**
         * The new state is stored before the layout changes, so a holder created later for the
         * same identifier starts in this state.
         */
        private fun toggleHideShow() {
            minimized = !minimized
            OverviewWidgetsViewModel.updateMinimized(minimized, identifier)
            updateHeight()
        }
    }

    class GameSpotLightCellHolder(
        private val view: View,
        private val position: OverviewWidgetsViewModel.Position
    ) : OverviewWidgetCellHolder(view,
            R.layout.widget_game_of_the_day,
            identifier =  OverviewWidgetsViewModel.WidgetIdentifier.GameSpotlight,
            position = position
        ), View.OnClickListener {

        override fun onClick(v: View?) {
        }

        private var viewModel: GameSpotlightWidgetViewModel? = null
        /**
         * The view is drawn at once, and later changes arrive through onUpdate. A tap on the card
         * opens the game detail screen, but only when the bound view model has both an app and a
         * game.
         */
        fun bind(viewModel: GameSpotlightWidgetViewModel) {
            this.viewModel = viewModel
            updateView()
            viewModel.onUpdate = { updateView() }
            super.bind({ updateView() }, {
                    // The click reads the holder's viewModel field at tap time rather than the
                    // bind parameter. After the holder is rebound to another item, a tap therefore
                    // opens the newer item's game.
                    with (this.viewModel) {
                        val app = this?.app
                        val game = this?.game
                        if (app != null && game != null) {
                            ActivityCoordinator.openGameDetail(game, app, view.context)
                        }
                    }
                })
        }

        /**
         * Nothing happens before the first bind. The child lookups are null-safe because child may
         * be missing or detached while the card is minimized.
         */
        private fun updateView() {
            viewModel?.let {
                set(it.title)
                child?.findViewById<ImageView>(R.id.coverImageView)?.setImageDrawable(it.coverImage)
                child?.findViewById<TextView>(R.id.wikiTextView)?.text = it.wikiText
                child?.findViewById<ImageView>(R.id.consoleIconView)?.setImageDrawable(it.appImage)
            }
        }
    }

    class AuctionWatchCellHolder(
        private val view: View,
        private val position: OverviewWidgetsViewModel.Position,
        val identifier: OverviewWidgetsViewModel.WidgetIdentifier
    ) : OverviewWidgetCellHolder(view,
        R.layout.auctions_overview,
        identifier = identifier,
        position = position
        ), View.OnClickListener {

        override fun onClick(v: View?) {
        }

        private var viewModel: AuctionWatchWidgetViewModel? = null
        /**
         * onUpdate is registered before the first draw. No child-click action is passed, so taps
         * on the card body do nothing here; navigation goes through the adapter's tap callbacks.
         */
        fun bind(viewModel: AuctionWatchWidgetViewModel) {
            this.viewModel = viewModel
            viewModel.onUpdate = { updateView() }
            updateView()
            super.bind({ updateView() }, null)
        }

        /**
         * Every call sets a new horizontal layout manager and a 15dp top padding, and hides
         * auctionWatchCardView. The loading container and the list switch visibility only once the
         * view model has an adapter; until then they stay as the layout defines them.
         */
        private fun updateView() {
            val layoutManager = LinearLayoutManager(view.context, LinearLayout.HORIZONTAL, false)
            with (child?.findViewById<RecyclerView>(R.id.auctionsRecyclerView)) {
                this?.setPadding(0, Utils.convertDpToPixels(15F, itemView.context), 0, 0)
                this?.layoutManager = layoutManager
            }
            child?.findViewById<CardView>(R.id.auctionWatchCardView)?.visibility = View.GONE

            viewModel?.let { viewModel ->
                set(viewModel.title())
                viewModel.adapter?.let { adapter ->
                    child?.findViewById<LinearLayout>(R.id.loadingContainer)?.visibility = View.GONE

                    child?.findViewById<RecyclerView>(R.id.auctionsRecyclerView)?.visibility = View.VISIBLE
                    // A tap on an auction logs the analytics event first, then opens the auction's
                    // URL.
                    adapter.onTapAuction = {
                        Analytics.Event.EBayDirectAuctionWatch.log()
                        ActivityCoordinator.openUrl(view.context, it.auctionUrl)
                    }
                    // AuctionWatch and WantedAuctions both open the auction watch screen with
                    // false, and Market opens the market screen. Any other mode ignores the tap.
                    adapter.onTapMoreAuctionsTile = {
                        when (viewModel.mode) {
                            AuctionWatchWidgetViewModel.Mode.AuctionWatch -> {
                                ActivityCoordinator.openAuctionWatch(view.context, false)
                            }
                            AuctionWatchWidgetViewModel.Mode.Market -> {
                                ActivityCoordinator.openMarket(view.context)
                            }
                            AuctionWatchWidgetViewModel.Mode.WantedAuctions -> {
                                ActivityCoordinator.openAuctionWatch(view.context, false)
                            }
                            else -> { }
                        }
                    }
                    // The adapter is attached after its tap callbacks are set, so the first tap
                    // already has them.
                    child?.findViewById<RecyclerView>(R.id.auctionsRecyclerView)?.adapter = adapter
                }
            }
        }
    }

    class RecentlyAddedCellHolder(
        private val view: View,
        private val position: OverviewWidgetsViewModel.Position
    ) : OverviewWidgetCellHolder(view,
        R.layout.widget_recently_added,
            identifier = OverviewWidgetsViewModel.WidgetIdentifier.RecentlyAdded,
            position = position
        ), View.OnClickListener {

        override fun onClick(v: View?) {
        }

        private var viewModel: RecentlyAddedWidgetViewModel? = null
        /**
         * onUpdate is registered, then the list is built right away. No child-click action is
         * passed, because items handle their own taps.
         */
        fun bind(viewModel: RecentlyAddedWidgetViewModel) {
            this.viewModel = viewModel
            viewModel.onUpdate = { updateView() }
            updateView()
            super.bind({ updateView() }, null)
        }

        /**
         * A new vertical layout manager and adapter are created on every redraw, from the current
         * view model.
         */
        private fun updateView() {
            viewModel?.let {
                set(it.title)

                with (child?.findViewById<RecyclerView>(R.id.recyclerView)) {
                    this?.layoutManager = LinearLayoutManager(view.context, RecyclerView.VERTICAL, false)

                    // An item tap looks up the game by console and mediaId. A null result means
                    // there is no local data for it, and the user is offered a content update
                    // instead of the detail screen.
                    val adapter = RecentlyAddedWidgetAdapter(view.context, it) { item ->
                        GlobalGameDatasource.findGame(item.console, item.mediaId) { pair ->
                            if (pair == null) {
                                PGDialog.yesno(view.context, view.context.getString(R.string.update), view.context.getString(R.string.noDataRequestUpdate)) {
                                    // A confirmed update calls fetchAndUpdateContent(true, false)
                                    // on the app's collection manager. The callback flag picks the
                                    // outcome: on success a dialog reopens the overview, and on
                                    // failure an error dialog shows.
                                    SessionManager.collectionManager(it.app).fetchAndUpdateContent(true, false) {
                                        if (it) {
                                            PGDialog.ok(view.context, "", view.context.getString(R.string.priceRarityUpdateSuccess)) {
                                                ActivityCoordinator.openOverview(view.context)
                                            }.show()
                                        } else {
                                            PGDialog.ok(view.context, view.context.getString(R.string.oops), view.context.getString(R.string.serviceRetrievalError)).show()
                                        }
                                    }
                                }.show()
                            } else {
                                // The pair holds the app first and the game second, the reverse of
                                // openGameDetail's argument order.
                                ActivityCoordinator.openGameDetail(pair.second, pair.first, view.context)
                            }
                        }
                    }


                    this?.adapter = adapter
                    // Nested scrolling is off, so flings inside this list are not passed on to the
                    // outer overview list.
                    this?.isNestedScrollingEnabled = false
                }
            }
            // Keep the parent from taking over drag gestures inside the list
            child?.findViewById<RecyclerView>(R.id.recyclerView)?.addOnItemTouchListener(object : RecyclerView.OnItemTouchListener {
                // On a move, the parent is asked not to steal the gesture. Returning false still
                // lets the RecyclerView handle the event itself.
                override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
                    if (e.action == MotionEvent.ACTION_MOVE) {
                        rv.parent.requestDisallowInterceptTouchEvent(true)
                    }
                    return false
                }

                override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) { }
                override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) { }
            })
        }
    }

    /**
     * This card is shorter than the others when expanded, at 110dp instead of the default 140dp.
     */
    class RetroGameDailyCellHolder(
        private val view: View,
       private val position: OverviewWidgetsViewModel.Position
    ) : OverviewWidgetCellHolder(view,
        R.layout.widget_retro_game_daily,
            maxHeight = 110F,
            identifier = OverviewWidgetsViewModel.WidgetIdentifier.RetroGameDaily,
            position = position
        ), View.OnClickListener {

        override fun onClick(v: View?) {
        }

        private var viewModel: RetroGameDailyWidgetViewModel? = null
        /**
         * Tapping the card body, or the overlay set up in updateView, opens the Retro Game Daily
         * screen.
         */
        fun bind(viewModel: RetroGameDailyWidgetViewModel) {
            this.viewModel = viewModel
            viewModel.onUpdate = { updateView() }
            updateView()

            super.bind({
                updateView()
            }, {
                ActivityCoordinator.openRetroGameDaily(view.context)
            })
        }

        private fun updateView() {
            viewModel?.let {
                set(it.title)
                child?.findViewById<SimpleView>(R.id.overlayView)?.setOnClickListener {
                    ActivityCoordinator.openRetroGameDaily(view.context)
                }
                // The adapter is rebuilt from the current view model on each update.
                with (child?.findViewById<RecyclerView>(R.id.recyclerView)) {
                    this?.adapter = RetroGameDailyWidgetAdapter(view.context, it)
                    this?.layoutManager = LinearLayoutManager(view.context, RecyclerView.VERTICAL, false)
                }

                // Each redraw loads an image URL picked at random from the items, so the picture
                // can change between updates. With no items, nothing is loaded and the image view
                // keeps what it had.
                with (it.items.map { it.imageUrl }.randomOrNull()) {
                    if (this != null) {
                        Picasso.get().load(this).into(child?.findViewById<ImageView>(R.id.imageView))
                    }
                }
            }
        }
    }
}
