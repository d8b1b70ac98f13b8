/*
 * Feeds a RecyclerView from CollectionListViewModel, which decides whether each adapter position
 * is a header, a game cell or a no-games-found cell. getItemViewType asks the model for the view
 * type, onCreateViewHolder builds the matching holder, and onBindViewHolder asks the model again
 * and casts the holder. So cellTypeAt and viewType() must agree for every position. Game cells
 * share one lazily built icon set and report taps through the optional delegate.
 */
package org.sydevio.retrogamecollector.ui.collectionlist

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import info.hoang8f.widget.FButton
import org.sydevio.retrogamecollector.R
import org.sydevio.retrogamecollector.coordinator.ActivityCoordinator
import org.sydevio.retrogamecollector.model.CollectorApp
import org.sydevio.retrogamecollector.util.inflate

class CollectionListRecyclerAdapter(private val viewModel: CollectionListViewModel, val context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Read when a cell is tapped, not when it is created, so it may be set after holders exist;
     * while null, taps do nothing.
     */
    var delegate: CollectionListRecyclerAdapterDelegate? = null
    /**
     * Built on the first game holder creation, then reused by every later game holder.
     */
    private var iconSet: CollectionListCellHolder.IconSet? = null

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val cellType = viewModel.cellTypeAt(position)

        if (cellType is CollectionListViewModel.CellType.GAME) {
            // The stripe flag uses the adapter position, which also counts headers: positions 0
            // and 2 pass true, 1 and 3 pass false.
            cellType.viewModel.let {
                (holder as CollectionListCellHolder).bind(it, position % 2 == 0)
            }
        } else if (cellType is CollectionListViewModel.CellType.HEADER) {
            (holder as CollectionListHeaderHolder).bind(cellType.title)
        } else if (cellType is CollectionListViewModel.CellType.NOGAMESFOUND) {
            (holder as CollectionListNoGamesFoundHolder).bind(context, false, viewModel.collectorApp)
        }
    }

    override fun getItemCount(): Int {
        return viewModel.numberOfRows()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Any view type other than the header and game ids falls through to the no-games-found
        // layout.
        when (viewType) {
            CollectionListViewModel.CellType.headerViewId -> {
                val v = parent.inflate(R.layout.collection_list_header, attachToRoot = false)
                return CollectionListHeaderHolder(v)
            }
            CollectionListViewModel.CellType.gameViewId -> {
                val v = parent.inflate(R.layout.collection_list_cell, attachToRoot = false)
                // Copied into a local so the null check can smart-cast it, which a mutable
                // property cannot be.
                var iconSet = iconSet
                if (iconSet == null) {
                    iconSet = CollectionListCellHolder.IconSet.createIconSet(parent.resources)
                    this.iconSet = iconSet
                }
                // Only the game is used from the callback's four arguments.
                return CollectionListCellHolder(v, iconSet, { game, _, _, _ ->
                    delegate?.didRequestGameDetail(game)
                })
            }
            else -> {
                val v = parent.inflate(R.layout.collection_list_nogames_cell, attachToRoot = false)
                return CollectionListNoGamesFoundHolder(v)
            }
        }
    }

    override fun getItemViewType(position: Int): Int {
        return viewModel.cellTypeAt(position).viewType()
    }

    class CollectionListNoGamesFoundHolder(v: View) : RecyclerView.ViewHolder(v), View.OnClickListener {
        private val view: View = v

        override fun onClick(v: View?) {
        }

        fun bind(context: Context, lightLayout: Boolean, app: CollectorApp) {
            view.findViewById<FButton>(R.id.addCustomItemButton).setOnClickListener {
                ActivityCoordinator.openAddCustomGame(context, null, app)
            }
            // Hidden first and shown only when the custom console has a non-null search type, so a
            // recycled view never keeps a stale visible button.
            view.findViewById<FButton>(R.id.lookupItemButton).visibility = View.GONE
            val customConsole = app.customConsoleType
            if (customConsole?.searchType() != null) {
                view.findViewById<FButton>(R.id.lookupItemButton).visibility = View.VISIBLE
                view.findViewById<FButton>(R.id.lookupItemButton).setOnClickListener {
                    ActivityCoordinator.openLookup(context, app)
                }
            }
            // The adapter always passes false, giving asbestos; true would give clouds.
            view.findViewById<TextView>(R.id.noGamesFoundTextView).setTextColor(context.resources.getColor(if (lightLayout) R.color.clouds else R.color.asbestos))
        }
    }
}
