/*
 * Turns a sorted list of games into shelves: each RecyclerView row holds itemsPerRow equally wide
 * cells, filled in list order and padded with empty cells. At least ten rows are reported, so a
 * small collection still shows empty shelves. ShelfHolder rebuilds its cells on every bind and
 * passes taps to a callback that forwards them to the delegate.
 */
package org.sydevio.retrogamecollector.ui.trophyroom

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import kotlin.math.ceil
import org.sydevio.retrogamecollector.R
import org.sydevio.retrogamecollector.datasource.CoversDatasource
import org.sydevio.retrogamecollector.datasource.FileManager
import org.sydevio.retrogamecollector.model.CollectorApp
import org.sydevio.retrogamecollector.model.Game
import org.sydevio.retrogamecollector.util.inflate

class TrophyRoomActivityAdapter(val context: Context,
                                val collection: List<Game>,
                                private val itemsPerRow: Int,
                                val collectorApp: CollectorApp): RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    var delegate: TrophyRoomActivityAdapterDelegate? = null

    override fun getItemCount(): Int {
        // Example: 23 games at 3 per row gives 23/3 = 7.67, rounded up to 8 rows; maxOf raises
        // this to 10, so rows 8 and 9 have no games.
        val count = ceil((collection.size / itemsPerRow.toFloat())).toInt()
        return maxOf(count, 10)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Row p covers indices p*itemsPerRow up to p*itemsPerRow+itemsPerRow-1, and indices past
        // the end are skipped; with 23 games at 3 per row, row 7 gets games 21 and 22 only.
        val index = position * itemsPerRow
        var rowGames = mutableListOf<Game>()
        for (i in 0..(itemsPerRow-1)) {
            if ((index + i) < collection.size) {
                rowGames.add(collection[index + i])
            }
        }

        (holder as ShelfHolder).bind(rowGames, itemsPerRow, collectorApp) { game ->
            if (delegate != null) {
                // The delegate is checked when the cell is tapped, not when it is bound, so a
                // delegate set after binding still receives taps.
                delegate!!.didSelect(game)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return ShelfHolder(parent.inflate(R.layout.trophyroom_shelf, false))
    }

    class ShelfHolder(val v: View) : RecyclerView.ViewHolder(v) {
        private fun newCell(): ItemHolder {
            // Inflating without a parent drops the layout params from the XML root, so weight 1 is
            // set next to share the shelf width equally among the cells.
            val cellView = LayoutInflater.from(v.context).inflate(R.layout.trophyroom_cell, null)
            val holder = ItemHolder(cellView)
            holder.v.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1f)
            return holder
        }

        fun bind(items: List<Game>, itemsPerRow: Int, collectorApp: CollectorApp, onSelectGame: (game: Game) -> Unit) {
            // A recycled holder still holds the cells of its previous row, so they are cleared
            // before new ones are added.
            v.findViewById<LinearLayout>(R.id.shelfContainer).removeAllViews()
            for (game in items) {
                val holder = newCell()
                // Asks for the first cover at the in-between size; a null result leaves the image
                // view empty.
                holder.bind(game.name, CoversDatasource(game, collectorApp).coverNoDownloadAt(0, FileManager.Size.InBetween))
                v.findViewById<LinearLayout>(R.id.shelfContainer).addView(holder.v)

                holder.v.setOnClickListener {
                    onSelectGame(game)
                }
            }

            // Fill the rest of the shelf with empty cells
            val dummyCount = itemsPerRow - items.size
            for (i in 0..(dummyCount-1)) {
                val holder = newCell()
                holder.bindDummy()
                v.findViewById<LinearLayout>(R.id.shelfContainer).addView(holder.v)
                // Setting a listener makes the empty cell clickable, so its taps are absorbed
                // without any action.
                holder.v.setOnClickListener {}
            }
        }
    }

    /**
     * Plain wrapper around a single cell view, built fresh by ShelfHolder on each bind rather than
     * recycled by the RecyclerView.
     */
    class ItemHolder(val v: View) {
        fun bind(title: String, image: Drawable?) {
            v.findViewById<TextView>(R.id.nameLabel).text = title
            v.findViewById<ImageView>(R.id.coverImageView).setImageDrawable(image)
        }

        fun bindDummy() {
            v.findViewById<TextView>(R.id.nameLabel).text = null
            v.findViewById<ImageView>(R.id.coverImageView).setImageDrawable(null)
        }
    }
}
