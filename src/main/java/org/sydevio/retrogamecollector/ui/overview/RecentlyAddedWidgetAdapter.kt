/*
 * Shows the recently added list in a RecyclerView by reading rows directly from the view model's
 * items list on every count and bind. Each row inflates icon_text_text_cell, and CellHolder fills
 * in the icon through Picasso, the title and the date, and passes taps on to onSelectItem. The
 * adapter keeps no copy of the data, so its owner has to notify it after the view model replaces
 * items.
 */
package org.sydevio.retrogamecollector.ui.overview

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.squareup.picasso.Picasso
import org.sydevio.retrogamecollector.R
import org.sydevio.retrogamecollector.model.query.RecentlyAddedItem
import org.sydevio.retrogamecollector.util.inflate

class RecentlyAddedWidgetAdapter(
    val context: Context?,
    val viewModel: RecentlyAddedWidgetViewModel,
    val onSelectItem: (RecentlyAddedItem) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = parent.inflate(R.layout.icon_text_text_cell, false)

        return CellHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Position indexes the view model's current list, the same list getItemCount counts, so
        // both must read one unchanged list between notifications.
        val item = viewModel.items[position]

        (holder as CellHolder).bind(item, onSelectItem)
    }

    override fun getItemCount(): Int = viewModel.items.count()

    class CellHolder(val view: View) : RecyclerView.ViewHolder(view) {

        // The click handler is set again on each bind, so a recycled view only ever calls back
        // with its current row's item. The loading placeholder has a null item, so taps on it do
        // nothing.
        fun bind(item: RecentlyAddedWidgetViewModel.Item, onSelectItem: (RecentlyAddedItem) -> Unit) {
            view.setOnClickListener {
                item.item?.let {
                    onSelectItem(it)
                }
            }

            // An image is requested only when a URL is present, and the placeholder row has none.
            item.imageUrl?.let {
                Picasso.get().load(it).into(view.findViewById<ImageView>(R.id.iconView))
            }

            view.findViewById<TextView>(R.id.mainTextView).text = item.title
            view.findViewById<TextView>(R.id.accessoryTextView).text = item.formattedDate
        }
    }
}
