/*
 * Shows each entry of the view model's barItems as a card cell and passes taps back through
 * onSelect. The adapter reads that list on every count and bind call, so the list's size and
 * contents must stay in step between getItemCount and onBindViewHolder. Each CellHolder is reused
 * across positions, so bind resets every view's visibility and stores the latest item and
 * callback, which onClick then reads.
 */
package org.sydevio.retrogamecollector.ui.overview

import android.content.Context
import android.content.res.ColorStateList
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView

import kotlinx.android.synthetic.main.overview_favoritesbar_cellitem.view.*

import org.sydevio.retrogamecollector.R
import org.sydevio.retrogamecollector.ui.overview.OverviewFavoritesBarViewModel.BarItem
import org.sydevio.retrogamecollector.ui.overview.OverviewFavoritesBarViewModel.ContentItem
import org.sydevio.retrogamecollector.util.inflate

class OverviewFavoritesBarAdapter(
    val context: Context,
    val viewModel: OverviewFavoritesBarViewModel,
    val onSelect: (ContentItem?) -> Unit
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        CellHolder(parent.inflate(R.layout.overview_favoritesbar_cellitem, false))

    override fun getItemCount(): Int = viewModel.barItems.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as CellHolder).bind(viewModel.barItems[position], onSelect)
    }

    class CellHolder(private val view: View) : RecyclerView.ViewHolder(view), View.OnClickListener {
        private var barItem: BarItem? = null
        private var onSelect: ((ContentItem?) -> Unit)? = null

        fun bind(barItem: BarItem, onSelect: (ContentItem?) -> Unit) {
            view.iconView.setImageDrawable(barItem.icon)
            view.titleLabel.text = barItem.title
            // A null title or subtitle hides its label so the label takes no space.
            view.titleLabel.visibility = if (barItem.title != null) View.VISIBLE else View.GONE
            view.subtitleLabel.text = barItem.subtitle
            view.subtitleLabel.visibility = if (barItem.subtitle != null) View.VISIBLE else View.GONE
            view.cardView.visibility =
                if (barItem.hasBackground) View.VISIBLE else View.GONE
            // Cells without a background get a dimmed icon at 0.6 alpha.
            view.iconView.alpha = if (barItem.hasBackground) 1.0f else 0.6f

            // A progress of 40 shows the bar at 40 tinted with progressColor, while 0 or below
            // hides it; the else branch is needed because a reused holder may still show an
            // earlier item's bar.
            if (barItem.progress > 0) {
                view.progressBar.progress = barItem.progress
                view.progressBar.visibility = View.VISIBLE
                view.progressBar.progressTintList = ColorStateList.valueOf(barItem.progressColor)
            } else {
                view.progressBar.visibility = View.GONE
            }

            // Kept so onClick, which only receives the view, knows which item and callback belong
            // to this cell.
            this.onSelect = onSelect
            this.barItem = barItem
            view.setOnClickListener(this)
        }

        override fun onClick(v: View?) {
            if (barItem?.showSelection == true) {
                val animation =
                    AnimationUtils.loadAnimation(view.context, R.anim.rotate)
                // fillAfter keeps the icon in its rotated end state once the animation finishes.
                animation.fillAfter = true
                view.iconView.startAnimation(animation)
            }
            // Before the first bind barItem is null and a tap only skips this; once bound,
            // onSelect receives the item's contentItem, which may itself be null.
            barItem?.run {
                onSelect?.let { it(contentItem) }
            }
        }
    }
}
