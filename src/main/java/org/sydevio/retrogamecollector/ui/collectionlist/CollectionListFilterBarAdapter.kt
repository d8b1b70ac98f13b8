/*
 * Shows the filter bar view model's items in a RecyclerView as either text labels or toggle
 * buttons. Each item's cellType raw value is used as its view type. onCreateViewHolder turns that
 * value back into a cell type to pick a layout, and onBindViewHolder fills the matching holder
 * with the item's title or its button config. The item count and contents are read from
 * viewModel.items on every call, so that list must stay in step with the notifications this
 * adapter receives.
 */
package org.sydevio.retrogamecollector.ui.collectionlist

import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import org.sydevio.retrogamecollector.R
import org.sydevio.retrogamecollector.ui.components.PGToggleButton
import org.sydevio.retrogamecollector.util.inflate

import unnamed.CollectionListFilterBarViewModel

class CollectionListFilterBarAdapter(val viewModel: CollectionListFilterBarViewModel) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * The raw value becomes the view type, so item kinds with the same cellType share recycled
     * holders.
     */
    override fun getItemViewType(position: Int): Int = viewModel.items[position].cellType.rawValue

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // fromValue can yield null for a value it does not recognise.
        val cellType = CollectionListFilterBarViewModel.CellType.fromValue(viewType)
        return when (cellType) {
            CollectionListFilterBarViewModel.CellType.Text -> TextHolder(parent.inflate(R.layout.collectionlist_filterbar_textcellitem, false))
            // Unknown view types fall back to the button cell.
            CollectionListFilterBarViewModel.CellType.Button, null -> BarButtonHolder(parent.inflate(R.layout.collectionlist_filterbar_cellitem, false))
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val cellItem = viewModel.items[position]

        when (cellItem.cellType) {
            CollectionListFilterBarViewModel.CellType.Text -> {
                // This cast holds because getItemViewType gives a Text item the Text view type,
                // which creates a TextHolder.
                holder as TextHolder
                holder.bind(cellItem.title)
            }

            CollectionListFilterBarViewModel.CellType.Button -> {
                holder as BarButtonHolder
                // The button config is looked up by adapter position rather than taken from
                // cellItem.
                holder.bind(viewModel.buttonConfig(position))
            }
        }
    }

    override fun getItemCount(): Int = viewModel.items.size

    // View holders
    class TextHolder(v: View) : RecyclerView.ViewHolder(v), View.OnClickListener {
        private var view: View = v

        // Public
        fun bind(text: String) {
            // The text view is looked up on each bind rather than cached in the holder.
            val textField = view.findViewById<TextView>(R.id.textField)

            textField.text = text
        }

        // OnClickListener protocol
        override fun onClick(p0: View?) {
        }
    }

    /**
     * Holds one toggle button, and bind replaces its whole config.
     */
    class BarButtonHolder(v: View) : RecyclerView.ViewHolder(v), View.OnClickListener {
        private var view: View = v

        fun bind(config: PGToggleButton.Config) {
            val toggleButton = view.findViewById<PGToggleButton>(R.id.toggleButton)
            toggleButton.config = config
        }

        // OnClickListener protocol
        override fun onClick(p0: View?) {
        }
    }
}
