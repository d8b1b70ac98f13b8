/*
 * Feeds the scanner screen's list from BarcodeScannerViewModel, which decides for each position
 * whether the row is a barcode header, a status line or a game cell. getItemViewType asks the view
 * model for the cell's view type, onCreateViewHolder inflates the matching layout, and
 * onBindViewHolder looks the cell type up again and casts the holder to match, so both lookups
 * must agree for a position. Header deletions and game detail requests go out through the
 * delegate, while game deletions go straight to the view model.
 */
package org.sydevio.retrogamecollector.ui.scanner

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import org.sydevio.retrogamecollector.R
import org.sydevio.retrogamecollector.model.CollectorApp
import org.sydevio.retrogamecollector.model.Game
import org.sydevio.retrogamecollector.ui.collectionlist.CollectionListCellHolder
import org.sydevio.retrogamecollector.ui.collectionlist.CollectionListHeaderHolder
import org.sydevio.retrogamecollector.util.inflate

class BarcodeScannerRecyclerAdapter(private val viewModel: BarcodeScannerViewModel, val context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * When null, header delete taps and game taps are dropped without effect.
     */
    var delegate: BarcodeScannerRecyclerAdapterDelegate? = null

    /**
     * Built lazily by the first game cell and then shared by every later one, so the icons are
     * loaded from resources once per adapter.
     */
    private var iconSet: CollectionListCellHolder.IconSet? = null

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val row = viewModel.cellTypeAt(position)

        if (row is BarcodeScannerViewModel.CellType.Header) {
            val headerHolder = holder as CollectionListHeaderHolder
            headerHolder.bind(row.title, true) {
                delegate?.didRequestDeletion(row.barcode)
            }
        } else if (row is BarcodeScannerViewModel.CellType.Status) {
            val statusHolder = holder as StatusHolder
            statusHolder.bind(row.statusType.title(context), row.statusType.hasSpinner())
        } else if (row is BarcodeScannerViewModel.CellType.Game) {
            val cellHolder = holder as CollectionListCellHolder
            // The position counts header and status rows too, so shading alternates by absolute
            // row index: rows 0 and 2 get true, row 1 false.
            cellHolder.bind(row.viewModel, position % 2 == 0)
        }
    }

    override fun getItemCount(): Int {
        return viewModel.numberOfRows()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        when (viewType) {
            BarcodeScannerViewModel.CellType.HeaderViewType -> {
                val view = parent.inflate(R.layout.collection_list_header, false)
                return CollectionListHeaderHolder(view)
            }
            BarcodeScannerViewModel.CellType.GameViewType -> {
                val view = parent.inflate(R.layout.collection_list_cell, false)
                val iconSet =
                    iconSet ?: CollectionListCellHolder.IconSet.createIconSet(parent.resources).also { iconSet = it }

                // The CollectorApp argument is ignored; a delete passes the game and its possibly
                // null barcode to the view model, any other tap opens detail through the delegate.
                return CollectionListCellHolder(view, iconSet, { game: Game, _: CollectorApp, delete: Boolean, barcode: String? ->
                    if (delete) {
                        viewModel.didRequestDelete(game, barcode)
                    } else {
                        val bsrDelegate = this.delegate
                        bsrDelegate?.didRequestGameDetail(game)
                    }
                })
            }
            else -> {
                val view = parent.inflate(R.layout.barcode_scanner_status_cell, false)
                return StatusHolder(view)
            }
        }
    }

    override fun getItemViewType(position: Int): Int {
        return viewModel.cellTypeAt(position).viewType()
    }

    /**
     * Shows a status message with an optional progress spinner; clicks do nothing.
     */
    class StatusHolder(v: View) : RecyclerView.ViewHolder(v), View.OnClickListener {
        private var view: View = v

        fun bind(title: String, showSpinner: Boolean) {
            // GONE rather than INVISIBLE, so a hidden spinner takes no space.
            view.findViewById<ProgressBar>(R.id.spinner).visibility = if (showSpinner) View.VISIBLE else View.GONE
            view.findViewById<TextView>(R.id.statusLabel).text = title
        }

        override fun onClick(v: View?) {
        }
    }
}
