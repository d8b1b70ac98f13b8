/*
 * Turns view-model sections into one flat list of header and check-cell rows and binds them to two
 * kinds of view holder. The rows are computed once, at construction, using the application context
 * to resolve cell titles, so they stay fixed for this adapter's lifetime. A tapped cell forwards
 * its identifier to the optional delegate.
 */
package org.sydevio.retrogamecollector.ui.collectionlist

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.joanzapata.iconify.widget.IconTextView
import org.sydevio.retrogamecollector.R
import org.sydevio.retrogamecollector.coordinator.CollectorApplication
import org.sydevio.retrogamecollector.util.inflate

class CollectionSortActivityRecyclerAdapter(sections: List<CollectionSortActivityViewModel.Section>)
    : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    companion object {
        /**
         * Each section yields a header row followed by its cell rows; for example, sections A with
         * two cells and B with one give Header A, Cell, Cell, Header B, Cell, so the count is
         * five. Cells are looked up by title, so when two sections share a title, the first one's
         * cells appear under both headers.
         */
        private fun rowsFromSections(sections: List<CollectionSortActivityViewModel.Section>, context: Context): List<Row> {
            val rows = mutableListOf<Row>()

            sections
                .map { section: CollectionSortActivityViewModel.Section -> Row(RowType.Header, section.title)}
                .forEach { header ->
                    rows += header

                    sections.find { it.title == header.title }?.let { section ->
                        val cells = section.cellTypes.map {
                            Row(RowType.Cell, it.identifier.text(context), it.selected, it.identifier)
                        }

                        rows += cells
                    }
                }

            return rows
        }
    }

    // Members
    var delegate: CollectionSortActivityRecyclerAdapterDelegate? = null

    private val rows = rowsFromSections(sections, CollectorApplication.appContext())

    // Overriden methods
    override fun getItemViewType(position: Int): Int {
        // The type codes here must match the check in onCreateViewHolder.
        return rows[position].rowType.viewType()
    }

    override fun getItemCount(): Int {
        return rows.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val row = rows[position]

        when(row.rowType) {
            RowType.Cell -> {
                val cellHolder = holder as CellHolder
                cellHolder.bind(row.title, row.selected) {
                    // Taps are ignored when the row has no identifier or no delegate is set.
                    row.identifier?.let {
                        delegate?.didSelect(it)
                    }
                }
            }

            RowType.Header -> {
                val headerCellHolder = holder as HeaderCellHolder
                headerCellHolder.bind(row.title)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Any view type other than the header code gets a check cell.
        return if (viewType == RowType.Header.viewType()) {
            val headerCellHolder = HeaderCellHolder(parent.inflate(R.layout.collection_list_header, false))
            headerCellHolder
        } else {
            val cellHolder = CellHolder(parent.inflate(R.layout.checkcell, false))
            cellHolder
        }
    }

    // Enums
    enum class RowType {
        Header, Cell;

        fun viewType(): Int {
            return when(this) {
                Header -> 0
                Cell -> 1
            }
        }
    }

    // Containers
    data class Row(val rowType: RowType,
              val title: String,
              val selected: Boolean = false,
              val identifier: CollectionSortActivityViewModel.CellIdentifier? = null)

    // Classes
    class CellHolder(private val view: View) : RecyclerView.ViewHolder(view), View.OnClickListener {
        /**
         * Replaced on every bind, because recycled holders must not keep firing an earlier row's
         * action.
         */
        private var onSelect: (() -> Unit)? = null

        override fun onClick(p0: View?) {
            onSelect?.invoke()
        }

        fun bind(title: String, isSelected: Boolean, onSelect: () -> Unit) {
            view.findViewById<TextView>(R.id.textLabel).text = title
            // GONE hides the check mark without reserving its space.
            view.findViewById<IconTextView>(R.id.checkView).visibility = if(isSelected) View.VISIBLE else View.GONE
            this.onSelect = onSelect
            // The holder is its own listener, so a click runs whichever onSelect the latest bind
            // stored.
            this.view.setOnClickListener(this)
        }
    }

    class HeaderCellHolder(private val view: View) : RecyclerView.ViewHolder(view), View.OnClickListener {
        override fun onClick(p0: View?) {
        }

        fun bind(text: String) {
            view.findViewById<TextView>(R.id.headerLabel).text = text
        }
    }
}
