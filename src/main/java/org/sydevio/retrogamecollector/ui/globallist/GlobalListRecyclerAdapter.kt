/*
 * Shows a list of cell types in a RecyclerView, choosing a layout and holder for each row by its
 * view type and binding it from that cell's view model. update replaces the whole list and redraws
 * every row. Game rows report taps and edits back through the delegate, and when the delegate says
 * an edit needs no full refresh, the adapter finds the edited game by identity and redraws just
 * that row.
 */
package org.sydevio.retrogamecollector.ui.globallist

import android.content.Context
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import org.sydevio.retrogamecollector.R
import org.sydevio.retrogamecollector.model.Game
import org.sydevio.retrogamecollector.ui.collectionlist.CollectionListCellHolder
import org.sydevio.retrogamecollector.ui.scanner.BarcodeScannerRecyclerAdapter
import org.sydevio.retrogamecollector.util.inflate

class GlobalListRecyclerAdapter(val context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>()
{
    var delegate: GlobalListRecyclerAdapterDelegate? = null
    /**
     * Built from the parent's resources when the first game cell is created, then reused for every
     * later game cell.
     */
    private var iconSet: CollectionListCellHolder.IconSet? = null

    private var cellTypes = listOf<GlobalListViewModel.CellType>()

    fun update(cellTypes: List<GlobalListViewModel.CellType>) {
        this.cellTypes = cellTypes
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder
    {
        if (viewType == GlobalListViewModel.CellType.headerViewId) {
            val view = parent.inflate(R.layout.global_search_header, false)
            return GlobalListConsoleHeaderHolder(view)
        } else if (viewType == GlobalListViewModel.CellType.gameViewId) {
            val view = parent.inflate(R.layout.collection_list_cell, false)
            val iconSet = this.iconSet ?: CollectionListCellHolder.IconSet.createIconSet(parent.resources)
            this.iconSet = iconSet
            return CollectionListCellHolder(view, iconSet, { game, app, _, _ ->
                delegate?.didRequestGameDetail(game, app)
            }, { game, app ->
                if (game != null && app != null) {
                    // Only a false answer leads to a local redraw; true, or a null delegate,
                    // leaves the rows untouched here.
                    if (delegate?.didUpdateRequiringRefresh(game, app) == false) {
                        val index = indexOf(game)
                        if (index != null) {
                            notifyItemChanged(index)
                        } else {
                            // The edited game was not found among the cells, so every row is
                            // redrawn.
                            notifyDataSetChanged()
                        }
                    }
                }
            })
        } else if (viewType == GlobalListViewModel.CellType.statusViewId) {
            val view = parent.inflate(R.layout.barcode_scanner_status_cell, false)
            return BarcodeScannerRecyclerAdapter.StatusHolder(view)
        }
        // Any view type not matched above falls back to the collection list header layout, still
        // held by a console header holder.
        val view = parent.inflate(R.layout.collection_list_header, false)
        return GlobalListConsoleHeaderHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val type = cellTypes[position]
        // Even positions, such as 0 and 2, pass true as the second argument to bind, and odd
        // positions pass false.
        if (type is GlobalListViewModel.CellType.GAME) {
            (holder as CollectionListCellHolder).bind(type.viewModel, (position % 2) == 0)
        } else if (type is GlobalListViewModel.CellType.CONSOLEHEADER) {
            (holder as GlobalListConsoleHeaderHolder).bind(type.viewModel)
        } else if (type is GlobalListViewModel.CellType.STATUS) {
            (holder as BarcodeScannerRecyclerAdapter.StatusHolder).bind(type.title, true)
        }
    }

    private fun indexOf(game: Game): Int? {
        var index = 0
        for (cellType in cellTypes) {
            if (cellType is GlobalListViewModel.CellType.GAME) {
                // Matches by reference, so an equal but distinct Game object is not found; the
                // index counts every cell, not just game cells.
                if (cellType.viewModel.game === game) {
                    return index
                }
            }
            index++
        }
        return null
    }

    override fun getItemCount(): Int
    {
        return cellTypes.count()
    }

    override fun getItemViewType(position: Int): Int
    {
        return cellTypes[position].viewType()
    }
}
