/*
 * Feeds a RecyclerView with cover-style rows for a game collection: header rows, game cells and a
 * no-games cell, each chosen by asking the view model for the cell type at a position.
 * onCreateViewHolder inflates a layout for each view type. For game cells it builds one set of
 * tinted indicator icons the first time and shares it with every later cell. onBindViewHolder then
 * gives each holder its data. Game cells get a fixed height picked in init from the cover image
 * size settings, pass taps to the delegate, and on long press open a toggle popup or a quantity
 * screen before redrawing their text and indicators.
 */
package org.sydevio.retrogamecollector.ui.collectionlist

import android.content.Context
import android.content.res.Resources
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.os.Handler
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.core.graphics.ColorUtils
import androidx.recyclerview.widget.RecyclerView

import com.daimajia.swipe.SwipeLayout

import org.sydevio.retrogamecollector.R
import org.sydevio.retrogamecollector.coordinator.ActivityCoordinator
import org.sydevio.retrogamecollector.model.Game
import org.sydevio.retrogamecollector.util.FlipAnimation
import org.sydevio.retrogamecollector.util.PGTogglePopup
import org.sydevio.retrogamecollector.util.Utils
import org.sydevio.retrogamecollector.util.inflate

class CollectionListCoverRecyclerAdapter(
    private val viewModel: CollectionListViewModel,
    val context: Context,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Receives game detail requests from cells; while it is null a tap still plays the flip
     * animation but nothing is forwarded.
     */
    var delegate: CollectionListRecyclerAdapterDelegate? = null

    /**
     * Filled by the first game cell created in onCreateViewHolder and reused by every later game
     * cell, so the four drawables are loaded and tinted once per adapter.
     */
    private var iconSet: CollectionListCellHolder.IconSet? = null
    /**
     * Height in dp, converted to pixels for each game cell in onCreateViewHolder.
     */
    private val itemHeight: Float

    init {
        val settings = viewModel.collectorApp.settings
        itemHeight = when {
            // The wide check runs first: X=230, Y=200 gives 230 >= 230, so 120 dp; X=Y gives 150
            // dp; X=210, Y=200 fails both checks and gives 200 dp, as does any taller image.
            settings.prefs_CELLIMAGE_X.toFloat() >= settings.prefs_CELLIMAGE_Y.toFloat() * 1.15 -> 120f
            settings.prefs_CELLIMAGE_X == settings.prefs_CELLIMAGE_Y -> 150f
            else -> 200f
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // getItemViewType reads the same cellTypeAt, so each cast below matches the holder built
        // for that type as long as the rows do not change between creating and binding.
        when (val cellType = viewModel.cellTypeAt(position)) {
            is CollectionListViewModel.CellType.HEADER -> {
                val headerHolder = holder as CollectionListHeaderHolder
                headerHolder.bind(cellType.title)
            }
            is CollectionListViewModel.CellType.GAME -> {
                val viewHolder = holder as CollectionListCellHolder
                // Even positions are alternate, counted over all rows including headers.
                val alt = position % 2 == 0
                viewHolder.bind(cellType.viewModel, alt)
            }
            is CollectionListViewModel.CellType.NOGAMESFOUND -> {
                val viewHolder = holder as CollectionListRecyclerAdapter.CollectionListNoGamesFoundHolder
                viewHolder.bind(context, true, viewModel.collectorApp)
            }
        }
    }

    override fun getItemCount(): Int {
        // The count covers header, game and no-games rows alike.
        return viewModel.numberOfRows()
    }

    /**
     * Tints the drawable in place with SRC_IN, which keeps its alpha shape and replaces its colour
     * with clouds. It returns the same instance, so the call can be used inline.
     */
    private fun colorizeIcon(drawable: Drawable, resources: Resources): Drawable {
        drawable.setColorFilter(
            resources.getColor(R.color.clouds),
            PorterDuff.Mode.SRC_IN
        )
        return drawable
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            CollectionListViewModel.CellType.headerViewId -> {
                val view = parent.inflate(R.layout.collection_list_cover_header, false)
                CollectionListHeaderHolder(view)
            }
            CollectionListViewModel.CellType.gameViewId -> {
                val view = parent.inflate(R.layout.collection_list_cover_cell, false)
                // The first game cell builds and stores the set; later cells take the stored one.
                val iconSet = iconSet ?: run {
                    val localIconSet = CollectionListCellHolder.IconSet(
                        game = colorizeIcon(parent.resources.getDrawable(R.drawable.indicator_game), parent.resources),
                        manual = colorizeIcon(parent.resources.getDrawable(R.drawable.indicator_manual), parent.resources),
                        box = colorizeIcon(parent.resources.getDrawable(R.drawable.indicator_box), parent.resources),
                        sealed = colorizeIcon(parent.resources.getDrawable(R.drawable.indicator_sealed), parent.resources),
                    )
                    iconSet = localIconSet
                    localIconSet
                }
                // The lambda reads delegate when the tap happens, so a delegate set after this
                // holder was created is still reached.
                CollectionListCellHolder(view, iconSet, { delegate?.didRequestGameDetail(it) }, Utils.convertDpToPixels(itemHeight, parent.context))
            }
            else -> {
                val view = parent.inflate(R.layout.collection_list_nogames_cell, false)
                CollectionListRecyclerAdapter.CollectionListNoGamesFoundHolder(view)
            }
        }
    }

    override fun getItemViewType(position: Int): Int {
        return viewModel.cellTypeAt(position).viewType()
    }

    class CollectionListHeaderHolder(v: View) : RecyclerView.ViewHolder(v), View.OnClickListener {

        private val view: View = v

        override fun onClick(v: View?) {
        }

        /**
         * Only the label text changes per bind; the holder keeps no other state.
         */
        fun bind(title: String) {
            view.findViewById<TextView>(R.id.headerLabel).text = title
        }
    }

    /**
     * Keeps the cell view model of its current binding so that taps, long presses and redraws
     * after an edit use that game.
     */
    class CollectionListCellHolder(
        val view: View,
        val iconSet: IconSet?,
        val onSelectGame: (game: Game) -> Unit,
        fixedHeight: Int? = null
    ) : RecyclerView.ViewHolder(view), View.OnClickListener {

        companion object {
            /**
             * Alpha out of 255 for the top and bottom container backgrounds, so the cover image
             * shows partly through them.
             */
            private const val containerAlpha = 200
        }

        private var viewModel: CollectionListCellViewModel? = null
        private var swipeListener: SwipeLayout.SwipeListener? = null
        private var swipeCloseHandler: Handler? = null

        data class IconSet(
            val game: Drawable,
            val manual: Drawable,
            val box: Drawable,
            val sealed: Drawable
        )

        init {
            view.findViewById<CardView>(R.id.contentLayout).setOnClickListener(this)
            fixedHeight?.let { intValue ->
                view.layoutParams.height = intValue
                // Assigning layoutParams again makes the view apply the changed height; changing
                // the height field alone does not request a new layout.
                view.layoutParams = view.layoutParams
            }

            /**
             * The icons are set once per holder because the shared set never changes; binds only
             * switch their visibility.
             */
            view.findViewById<ImageView>(R.id.gameIndicatorImageView).setImageDrawable(iconSet?.game)
            view.findViewById<ImageView>(R.id.manualIndicatorImageView).setImageDrawable(iconSet?.manual)
            view.findViewById<ImageView>(R.id.boxIndicatorImageView).setImageDrawable(iconSet?.box)
            view.findViewById<ImageView>(R.id.sealedIndicatorImageView).setImageDrawable(iconSet?.sealed)

            view.findViewById<CardView>(R.id.contentLayout).setOnLongClickListener {
                // Before the first bind there is no view model, so the long press is not consumed.
                val viewModel = this.viewModel ?: return@setOnLongClickListener false
                val list = viewModel.togglePopupEntries()
                // A null entry list opens the quantity screen. Its callback notifies the game of
                // the state change, resets the swipe state and redraws the cell.
                if (list == null) {
                    ActivityCoordinator.openGameQuantity(view.context, viewModel.game, viewModel.collectorApp) {
                        viewModel.game.notifyGameStateChange()
                        viewModel.resetSwipeState()
                        updateView()
                    }
                } else {
                    PGTogglePopup.show(
                        it,
                        list,
                        onConfirm = { toggles ->
                            viewModel.didAddToggles(toggles)
                            viewModel.resetSwipeState()
                            updateView()
                        }
                    )
                }
                // Returning true consumes the long press, so no click follows it.
                true
            }
        }

        /**
         * Forwards the bound game, if any, and then plays the flip animation even when nothing is
         * bound.
         */
        override fun onClick(v: View) {
            viewModel?.run {
                game?.let { onSelectGame.invoke(it) }
            }
            animate()
        }

        /**
         * Clears the earlier binding and cover so a recycled holder does not show the last game's
         * image while the new one loads.
         */
        fun reset() {
            viewModel = null
            (view.findViewById<ImageView>(R.id.coverView)).setImageDrawable(null)
            swipeListener = null
            swipeCloseHandler = null
        }

        /**
         * reset runs first so nothing from the earlier game remains. The cover and value callbacks
         * redraw when they run, and updateView draws the values already available.
         */
        fun bind(viewModel: CollectionListCellViewModel, isAlternate: Boolean) {
            reset()
            this.viewModel = viewModel
            viewModel.loadCoverImage { drawable ->
                view.findViewById<ImageView>(R.id.coverView).setImageDrawable(drawable)
            }
            viewModel.updateValues {
                updateText()
                updateIndicators()
            }
            updateView()
        }

        private fun animate() {
            val anim = FlipAnimation()
            view.startAnimation(anim)
        }

        internal fun updateView() {
            updateText()
            updateIndicators()
        }

        /**
         * Does nothing while unbound.
         */
        private fun updateText() {
            viewModel?.let { vm ->
                view.findViewById<TextView>(R.id.nameLabel).text = vm.title
                view.findViewById<TextView>(R.id.publisherLabel).run {
                    // A blank subtitle hides the publisher label so it takes no space.
                    visibility = if (vm.subtitle.isBlank()) View.GONE else View.VISIBLE
                    text = vm.subtitle
                }
                view.findViewById<TextView>(R.id.duplicateIndicatorLabel).text = vm.duplicatesText

                view.findViewById<TextView>(R.id.bottomLabel).run {
                    text = vm.infoText
                }

                // Uses the colour resource from titleStyle, or asbestosPitchDark when it returns
                // null, with its alpha set to 200. The top and bottom containers get the same
                // colour.
                ColorUtils.setAlphaComponent(view.resources.getColor(vm.titleStyle() ?: R.color.asbestosPitchDark), containerAlpha).also { color ->
                    view.findViewById<LinearLayout>(R.id.topContainer).setBackgroundColor(color)
                    view.findViewById<LinearLayout>(R.id.bottomContainer).setBackgroundColor(color)
                }
            }
        }

        /**
         * Each icon and label is shown only when the view model has something for it; the bottom
         * container's visibility then follows from theirs.
         */
        private fun updateIndicators() {
            viewModel?.also { vm ->
                val gameIndicator = view.findViewById<ImageView>(R.id.gameIndicatorImageView)
                gameIndicator.visibility = when (vm.showGameIcon()) {
                    true -> View.VISIBLE
                    false -> View.GONE
                }
                val manualIndicator = view.findViewById<ImageView>(R.id.manualIndicatorImageView)
                manualIndicator.visibility = when (vm.showManualIcon()) {
                    true -> View.VISIBLE
                    false -> View.GONE
                }
                val boxIndicator = view.findViewById<ImageView>(R.id.boxIndicatorImageView)
                boxIndicator.visibility = when (vm.showBoxIcon()) {
                    true -> View.VISIBLE
                    false -> View.GONE
                }
                val sealedIndicator = view.findViewById<ImageView>(R.id.sealedIndicatorImageView)
                sealedIndicator.visibility = when (vm.showSealedIcon()) {
                    true -> View.VISIBLE
                    false -> View.GONE
                }
                val labelIndicator = view.findViewById<TextView>(R.id.bottomLabel).apply {
                    // Only an empty string hides the label; text of spaces still shows it.
                    visibility = if (vm.infoText.isEmpty()) View.GONE else View.VISIBLE
                }
                val duplicateLabelIndicator = view.findViewById<TextView>(R.id.duplicateIndicatorLabel).apply {
                    visibility = if (vm.duplicatesText.isEmpty()) View.GONE else View.VISIBLE
                }

                // Hide the bottom container when none of its elements is visible
                view.findViewById<LinearLayout>(R.id.bottomContainer).run {
                    // The container is hidden only when all six children are GONE. For example, a
                    // game with no icons, no info text and no duplicates text collapses the bottom
                    // strip.
                    visibility = if (listOf(
                            gameIndicator, manualIndicator, boxIndicator, sealedIndicator,
                            labelIndicator, duplicateLabelIndicator
                        ).none { it.visibility == View.VISIBLE }
                    ) {
                        View.GONE
                    } else {
                        View.VISIBLE
                    }
                }
            }
        }
    }
}
