/*
 * Binds one collection-list row to a CollectionListCellViewModel and turns taps, long presses and
 * swipe-menu actions into view-model changes or callbacks. bind always calls reset first and then
 * attaches listeners that capture the new view model. Each action changes the view model and then
 * calls updateView, which redraws text, stamps, swipe buttons, indicators and colors from the view
 * model's current state. Swipe actions schedule the menu to close itself after 1200 ms. IconSet
 * supplies the four indicator drawables, tinted once, that the holder installs when it is built.
 */
package org.sydevio.retrogamecollector.ui.collectionlist

import android.content.res.Resources
import android.graphics.PorterDuff
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import androidx.core.widget.TextViewCompat
import androidx.recyclerview.widget.RecyclerView
import com.daimajia.swipe.SwipeLayout
import com.joanzapata.iconify.widget.IconButton
import org.sydevio.retrogamecollector.R
import org.sydevio.retrogamecollector.coordinator.ActivityCoordinator
import org.sydevio.retrogamecollector.model.CollectorApp
import org.sydevio.retrogamecollector.model.Game
import org.sydevio.retrogamecollector.ui.components.RoundedIconTextStamp
import org.sydevio.retrogamecollector.ui.components.SimpleView
import org.sydevio.retrogamecollector.util.FlipAnimation
import org.sydevio.retrogamecollector.util.PGTogglePopup
import org.sydevio.retrogamecollector.util.Utils
import org.sydevio.retrogamecollector.util.darken

/**
 * onSelectGame receives the game, its app, a flag and the view model's tag; the delete button
 * passes true and a plain row click passes false. onUpdateSwipeState is optional and runs only
 * when the swipe menu finishes closing.
 */
class  CollectionListCellHolder (
    val view: View,
    val iconSet: IconSet?,
    val onSelectGame: (Game,
                               CollectorApp,
                               Boolean,
                               String?) -> Unit,
    val onUpdateSwipeState: ((Game?, CollectorApp?) -> Unit)? = null
) : RecyclerView.ViewHolder(view), View.OnClickListener {
    
    /**
     * Null between reset and the assignment in bind; every update method and listener checks for
     * null, so none of them does anything without a bound model.
     */
    private var viewModel: CollectionListCellViewModel? = null
    private var swipeListener: SwipeLayout.SwipeListener? = null
    /**
     * Holds the pending auto-close for the swipe menu so that delaySwipeClose can cancel it before
     * posting a new one.
     */
    private var swipeCloseHandler: Handler? = null
    /**
     * Stamp views reused by position across binds; the list only grows, one entry for each
     * position ever needed.
     */
    private var stampsCache: MutableList<RoundedIconTextStamp> = mutableListOf()
    
    /**
     * Runs once per holder. These listeners read the viewModel field when they fire rather than
     * capturing one model, so they follow each rebind without being attached again.
     */
    init {
        val onClickListener: View.OnClickListener = this
        view.findViewById<LinearLayout>(R.id.contentLayout).setOnClickListener(onClickListener)

        // Uniform auto-size shrinks long titles to fit the label rather than cutting them off.
        TextViewCompat.setAutoSizeTextTypeWithDefaults(view.findViewById<TextView>(R.id.nameLabel), TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM)

        // With a null iconSet these calls set null drawables, so the indicator images stay empty.
        view.findViewById<ImageView>(R.id.gameIndicatorImageView).setImageDrawable(iconSet?.game)
        view.findViewById<ImageView>(R.id.manualIndicatorImageView).setImageDrawable(iconSet?.manual)
        view.findViewById<ImageView>(R.id.boxIndicatorImageView).setImageDrawable(iconSet?.box)
        view.findViewById<ImageView>(R.id.sealedIndicatorImageView).setImageDrawable(iconSet?.sealed)

        // Only open and close matter. Opening marks the menu open and starts the auto-close timer;
        // closing clears the flag and reports the row's game and app to onUpdateSwipeState.
        view.findViewById<SwipeLayout>(R.id.swipe).addSwipeListener(object : SwipeLayout.SwipeListener {
            override fun onStartOpen(layout: SwipeLayout) {
            }
            
            override fun onUpdate(layout: SwipeLayout, leftOffset: Int, topOffset: Int) {
            }
            
            override fun onOpen(layout: SwipeLayout) {
                viewModel?.didToggleSwipeMenu(true)
                delaySwipeClose()
            }
            
            override fun onHandRelease(layout: SwipeLayout, xvel: Float, yvel: Float) {
            }
            
            override fun onStartClose(layout: SwipeLayout) {
            }
            
            override fun onClose(layout: SwipeLayout) {
                viewModel?.didToggleSwipeMenu(false)
                // Game and app are read through the nullable viewModel, so the callback gets nulls
                // if the menu closes after reset.
                this@CollectionListCellHolder.onUpdateSwipeState?.invoke(
                    this@CollectionListCellHolder.viewModel?.game,
                    this@CollectionListCellHolder.viewModel?.collectorApp
                )
            }
        })

        // Deleting reuses onSelectGame with true as the flag, so the receiver tells a delete from
        // a normal selection by that value alone.
        view.findViewById<IconButton>(R.id.deleteButton).setOnClickListener{
            viewModel?.let {
                onSelectGame(it.game,
                    it.collectorApp,
                    true,
                    it.tag)
            }
        }

        this.stampsCache = mutableListOf()
    }
    
    
    /**
     * Clearing the cover keeps a recycled row from showing the previous game's image until the new
     * image loads.
     */
    fun reset() {
        viewModel = null
        view.findViewById<ImageView>(R.id.coverView).setImageDrawable(null)
        this.swipeListener = null
        this.swipeCloseHandler = null
    }
    
    /**
     * isAlternate chooses between the two row colors, giving alternating stripes in the list.
     * Listeners set here replace the ones from the previous bind because each view keeps one click
     * listener.
     */
    fun bind(viewModel: CollectionListCellViewModel, isAlternate: Boolean) {
        reset()
        this.viewModel = viewModel

        if (isAlternate) {
            // default row background
            view.setBackgroundColor(view.context.resources.getColor(R.color.rowColorDefault))
        } else {
            // alternate row background
            view.setBackgroundColor(view.context.resources.getColor(R.color.rowColorAlternate))
        }

        // The image arrives through the callback, which may be later than this call; the cover
        // stays empty until then because reset cleared it.
        viewModel.loadCoverImage() {
            view.findViewById<ImageView>(R.id.coverView).setImageDrawable(it)
        }
        // The callback redraws when the view model reports new values; the direct updateView below
        // draws the row's current state right away so it does not wait for that callback.
        viewModel.updateValues() {
            updateView()
        }
        updateView()
        
        // If detail quantities are shown, the game state changes only after the quantity screen
        // reports back through its callback. Otherwise the state toggles at once. In both cases
        // the row redraws and the close timer restarts.
        view.findViewById<LinearLayout>(R.id.swipeCartContainer).setOnClickListener {
            if (viewModel.shouldShowDetailQuantities()) {
                ActivityCoordinator.openGameQuantity(
                    view.context, viewModel.game,
                    viewModel.collectorApp
                ) {
                    viewModel.didChangeSwipeGameState()
                    updateView()
                }
            } else {
                viewModel.didChangeSwipeGameState()
            }
            updateView()
            delaySwipeClose()
        }
        
        view.findViewById<LinearLayout>(R.id.swipeWantedContainer).setOnClickListener {
            viewModel.didChangeWantedState()
            updateView()
            delaySwipeClose()
        }
        
        // Manual and box buttons get handlers only with extended variants; without them both
        // containers are hidden, so a handler left from an earlier bind cannot be tapped.
        if (viewModel.showExtendedVariants) {
            view.findViewById<LinearLayout>(R.id.swipeManualContainer).setOnClickListener {
                viewModel.didChangeSwipeManualState()
                updateView()
                delaySwipeClose()
            }
            
            view.findViewById<LinearLayout>(R.id.swipeBoxContainer).setOnClickListener {
                viewModel.didChangeSwipeBoxState()
                updateView()
                delaySwipeClose()
            }
            
            view.findViewById<LinearLayout>(R.id.swipeManualContainer).visibility =
                if (viewModel.showManuals) View.VISIBLE else View.GONE
            view.findViewById<LinearLayout>(R.id.swipeBoxContainer).visibility = View.VISIBLE
        } else {
            view.findViewById<LinearLayout>(R.id.swipeManualContainer).visibility = View.GONE
            view.findViewById<LinearLayout>(R.id.swipeBoxContainer).visibility = View.GONE
        }
        
        // A short tap on the info area goes through onClick, which applies the same open-menu
        // check as the content area.
        view.findViewById<LinearLayout>(R.id.infoContainer).setOnClickListener {
            this.onClick(it)
        }
        
        // With no popup entries, the long press opens the quantity screen. Otherwise a toggle
        // popup appears and its chosen toggles are applied. Both paths reset the swipe state
        // before redrawing.
        view.findViewById<LinearLayout>(R.id.infoContainer).setOnLongClickListener {
            val entries = viewModel.togglePopupEntries()
            if (entries == null) {
                ActivityCoordinator.openGameQuantity(
                    view.context, viewModel.game,
                    viewModel.collectorApp
                ) {
                    viewModel.game.notifyGameStateChange()
                    viewModel.resetSwipeState()
                    updateView()
                }
            } else {
                PGTogglePopup.show(it, entries) { toggles ->
                    viewModel.didAddToggles(toggles)
                    viewModel.resetSwipeState()
                    updateView()
                }
            }
            // true reports the long press as consumed.
            true
        }
    }
    
    /**
     * Taps are ignored unless the swipe menu is fully closed, so a tap while the menu is open or
     * moving does not select the game.
     */
    override fun onClick(v: View) {
        if(view.findViewById<SwipeLayout>(R.id.swipe).openStatus != SwipeLayout.Status.Close) return
        
        viewModel?.let { onSelectGame(it.game, it.collectorApp, false, it.tag) }
        // The flip plays even when no model is bound.
        animate()
    }
    
    private fun animate() {
        view.startAnimation(FlipAnimation())
    }
    
    /**
     * Each step reads the view model on its own, so the order only matters for updateStamps, which
     * returns early while the menu is open.
     */
    fun updateView() {
        updateText()
        updateStamps()
        updateSwipeButtons()
        updateIndicators()
        updateColors()
    }
    
    private fun updateColors() {
        viewModel?.run {
            val darkmode = Utils.darkmodeActive()

            // Falls back to a fixed color when the view model gives no title style. The same
            // resolved id later colors the content-type indicator.
            val primaryResId: Int = this.titleStyle() ?: R.color.midnightBlueSlightlyTransparent
            // Alpha 70 of 255 makes the title color about 27% opaque.
            val translucentPrimary = ColorUtils.setAlphaComponent(
                view.resources.getColor(primaryResId),
                70)

            // GradientDrawable spaces its colors evenly. With six stops at 0, 0.2, 0.4, 0.6, 0.8
            // and 1.0, the two fixed blues fade into the translucent color by 40% of the width,
            // and the rest stays flat.
            val primaryColorsMedium = intArrayOf(
                view.resources.getColor(R.color.midnightBlue),
                view.resources.getColor(R.color.midnightBlueSlightlyTransparent),
                translucentPrimary,
                translucentPrimary,
                translucentPrimary,
                translucentPrimary
            )
            val leftGradientDrawable =
                GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, primaryColorsMedium)
            view.findViewById<ConstraintLayout>(R.id.leftGradientLayer).background =
                leftGradientDrawable

            // This fallback depends on dark mode, unlike the one above, so the card tint can
            // differ from the left gradient for the same row.
            val primaryResId2 = this.titleStyle() ?: if (darkmode) R.color.midnightBlue else R.color.silver
            val primaryColor = view.resources.getColor(primaryResId2)

            val backColor =
                if (darkmode) primaryColor.darken() else primaryColor
            // Vertical fade from the back color at alpha 150 (about 59%) at the top to fully
            // transparent at the bottom.
            val backColors =
                intArrayOf(ColorUtils.setAlphaComponent(backColor, 150),
                    view.resources.getColor(R.color.transparent))

            val gradientDrawable =
                GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, backColors)
            view.findViewById<ImageView>(R.id.contentCardBackgroundView).background =
                gradientDrawable
            view.findViewById<ImageView>(R.id.contentCardBackgroundView).alpha =
                if (darkmode) 0.95F else 0.4F

            // The card tint is stronger in dark mode: alpha 150 (about 59%) against 76 (about 30%)
            // in light mode.
            view.findViewById<CardView>(R.id.contentCardView).setCardBackgroundColor(
                ColorUtils.setAlphaComponent(
                    backColor,
                    if (darkmode) 150
                    else 76
                )
            )
            view.findViewById<TextView>(R.id.nameLabel).setTextColor(
                if (darkmode) {
                    view.resources.getColor(R.color.clouds)
                } else {
                    view.resources.getColor(R.color.midnightBlue)
                }
            )

            // Keeps the label's current typeface and changes only the style: bold in light mode,
            // normal in dark mode.
            view.findViewById<TextView>(R.id.nameLabel).setTypeface(
                view.findViewById<TextView>(
                    R.id.nameLabel
                ).getTypeface(),
                if (darkmode) Typeface.NORMAL else Typeface.BOLD)
            view.findViewById<SimpleView>(R.id.contentTypeIndicator).setBackgroundColor(
                view.resources.getColor(primaryResId)
            )
        }
    }
    
    private fun updateText() {
        viewModel?.let {
            view.findViewById<TextView>(R.id.swipeCartLabel)
                .setText(it.mediaType(view.context))
            view.findViewById<TextView>(R.id.nameLabel).setText(it.title)

            // An empty duplicates text hides the whole duplicate card instead of showing it empty.
            view.findViewById<TextView>(R.id.duplicateIndicatorLabel).setText(it.duplicatesText)
            view.findViewById<CardView>(R.id.duplicateIndicatorCard).visibility =
                if (it.duplicatesText.isEmpty()) View.GONE else View.VISIBLE
        }
    }
    
    private fun updateStamps() {
        // While the menu is not closed, stamps keep their old content until a later updateView
        // runs with the menu closed.
        if(view.findViewById<SwipeLayout>(R.id.swipe).openStatus != SwipeLayout.Status.Close) return
        
        // Cached stamp views may still be attached here from the last pass; removing them first
        // lets addView attach them again, which it refuses for a view that still has a parent.
        view.findViewById<LinearLayout>(R.id.stampContainer).removeAllViews()
        
        viewModel?.let { viewModel ->
            val stamps = viewModel.stamps
            val views = mutableListOf<RoundedIconTextStamp>()
            for ((i, config) in stamps.withIndex()) {
                // reuse cached stamp views where possible
                val iconView: RoundedIconTextStamp
                // Example: with three cached views and two stamps, positions 0 and 1 reuse the
                // cache and the third view stays unused; with five stamps, positions 3 and 4 get
                // new views that are added to the cache.
                if (stampsCache.size >= i + 1) {
                    iconView = stampsCache[i]
                    iconView.invalidate()
                }
                else {
                    iconView = RoundedIconTextStamp(view.context)
                    stampsCache.add(iconView)
                }
                iconView.config = config
                iconView.invalidate()
                views.add(iconView)
            }
            views.forEach { stamp ->
                view.findViewById<LinearLayout>(R.id.stampContainer).addView(stamp)
            }
        }
        view.findViewById<LinearLayout>(R.id.stampContainer).invalidate()
    }
    
    /**
     * The game icon becomes GONE only when the sealed icon shows, so sealed takes its place.
     * Otherwise it becomes INVISIBLE and keeps its space, so the other icons do not shift.
     */
    private fun updateIndicators() {
        viewModel?.let { viewModel ->
            view.findViewById<ImageView>(R.id.gameIndicatorImageView).visibility =
                if (viewModel.showGameIcon()) View.VISIBLE
                else if (viewModel.showSealedIcon()) View.GONE
                else View.INVISIBLE
            view.findViewById<ImageView>(R.id.manualIndicatorImageView).visibility =
                if (viewModel.showManualIcon()) View.VISIBLE else View.INVISIBLE
            view.findViewById<ImageView>(R.id.boxIndicatorImageView).visibility =
                if (viewModel.showBoxIcon()) View.VISIBLE else View.INVISIBLE
            view.findViewById<ImageView>(R.id.sealedIndicatorImageView).visibility =
                if (viewModel.showSealedIcon()) View.VISIBLE else View.GONE

            // A sealed game lights all four top bars, since sealed implies game, manual and box.
            view.findViewById<SimpleView>(R.id.topIndicatorGame).visibility =
                if ((viewModel.showGameIcon() || viewModel.showSealedIcon())) View.VISIBLE else View.INVISIBLE
            view.findViewById<SimpleView>(R.id.topIndicatorManual).visibility =
                if ((viewModel.showManualIcon() || viewModel.showSealedIcon())) View.VISIBLE else View.INVISIBLE
            view.findViewById<SimpleView>(R.id.topIndicatorBox).visibility =
                if ((viewModel.showBoxIcon() || viewModel.showSealedIcon())) View.VISIBLE else View.INVISIBLE
            view.findViewById<SimpleView>(R.id.topIndicatorSealed).visibility =
                if (viewModel.showSealedIcon() || viewModel.showSealedIcon()) View.VISIBLE else View.INVISIBLE

            // The loop runs from 0 up to and including the child count; getChildAt returns null
            // for that last index, and the null check skips it. Example: five stars and userStars
            // of 3 show stars 0 to 2 and hide 3 and 4.
            val userStars = viewModel.userStars()
            view.findViewById<LinearLayout>(R.id.ratingBar).getChildCount().let {
                for (i in 0..it) {
                    val layout = view.findViewById<LinearLayout>(R.id.ratingBar)
                    val star = layout.getChildAt(i)
                    if (star != null) {
                        star.visibility = if (i < userStars) View.VISIBLE else View.GONE
                    }
                }
            }
            // With no stars the whole bar is hidden rather than shown empty.
            view.findViewById<LinearLayout>(R.id.ratingBar).visibility =
                if (userStars > 0) View.VISIBLE else View.GONE

            view.findViewById<IconButton>(R.id.deleteButton).visibility =
                if (viewModel.showDelete) View.VISIBLE else View.GONE
        }
    }
    
    private fun updateSwipeButtons() {
        viewModel?.let { viewModel ->
            val colorOff = ContextCompat.getColor(view.context, R.color.midnightBlueSlightlyTransparent)
            val colorOn = ContextCompat.getColor(view.context, R.color.belizeHole)
            
            // The cart button is lit only when the game is owned and the swipe state does not
            // force game off.
            view.findViewById<LinearLayout>(R.id.swipeCartContainer).setBackgroundColor(
                if (viewModel.swipeState.hasGame && !viewModel.swipeState.gameAlwaysOff()) colorOn else colorOff)
            view.findViewById<LinearLayout>(R.id.swipeManualContainer).setBackgroundColor(
                if (viewModel.swipeState.hasManual) colorOn else colorOff)
            view.findViewById<LinearLayout>(R.id.swipeBoxContainer).setBackgroundColor(
                if (viewModel.swipeState.hasBox) colorOn else colorOff)
            view.findViewById<LinearLayout>(R.id.swipeWantedContainer).setBackgroundColor(
                if (viewModel.swipeState.isWanted) colorOn else colorOff)
            
            // The manual button needs extended variants, manuals shown and the swipe state
            // allowing it. The box button needs only the first and the last.
            view.findViewById<LinearLayout>(R.id.swipeManualContainer).visibility =
                if (viewModel.showExtendedVariants && viewModel.showManuals && viewModel.swipeState.showManual()) View.VISIBLE else View.GONE
            view.findViewById<LinearLayout>(R.id.swipeBoxContainer).visibility =
                if (!viewModel.showExtendedVariants || !viewModel.swipeState.showBox()) View.GONE else View.VISIBLE
        }
    }
    
    /**
     * Cancelling first means repeated taps push the close back instead of stacking several closes;
     * the menu shuts 1200 ms after the last action.
     */
    private fun delaySwipeClose() {
        swipeCloseHandler?.removeCallbacksAndMessages(null)
        
        // The no-argument Handler binds to the calling thread's looper, which here is the UI
        // thread that runs the listeners.
        swipeCloseHandler = Handler()
        swipeCloseHandler?.postDelayed(
            {
                view.findViewById<SwipeLayout>(R.id.swipe).close(true)
            }, 1200
        )
    }
    
    /**
     * Drawables for the four row indicators, all tinted the same color.
     */
    data class IconSet(
        val game: Drawable,
        val manual: Drawable,
        val box: Drawable,
        val sealed: Drawable
    ) {
        companion object {
            /**
             * Each icon is loaded and tinted in turn; the result holds the tinted instances.
             */
            fun createIconSet(resources: Resources): IconSet {
                val gameIcon = resources.getDrawable(R.drawable.indicator_game)
                val gameIndicatorImage = gameIcon.colorizeIcon(resources)
                
                val manualIcon = resources.getDrawable(R.drawable.indicator_manual)
                val manualIndicatorImage = manualIcon.colorizeIcon(resources)
                
                val boxIcon = resources.getDrawable(R.drawable.indicator_box)
                val boxIndicatorImage = boxIcon.colorizeIcon(resources)
                
                val sealedIcon = resources.getDrawable(R.drawable.indicator_sealed)
                val sealedIndicatorImage = sealedIcon.colorizeIcon(resources)
                
                return IconSet(gameIndicatorImage, manualIndicatorImage, boxIndicatorImage, sealedIndicatorImage)
            }
            
            /**
             * Tints the drawable in place with SRC_IN, so its shape is kept and its pixels take
             * the single color. The same instance is returned for chaining.
             */
            private fun Drawable.colorizeIcon(resources: Resources): Drawable {
                this.setColorFilter(resources.getColor(R.color.clouds), PorterDuff.Mode.SRC_IN)
                return this
            }
        }
        
    }
}
