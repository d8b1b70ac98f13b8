/*
 * Turns yearly budget data into one flat, ordered list of header and transaction cells for a
 * RecyclerView. The list is built once in init and never changes. Item count, view type and
 * binding all read the same entries by position. Taps on transaction cells are passed to the
 * optional delegate along with the tapped transaction.
 */
package org.sydevio.retrogamecollector.ui.budgettracker

import android.content.Context
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import org.sydevio.retrogamecollector.R
import org.sydevio.retrogamecollector.datasource.BudgetTrackerDatasource
import org.sydevio.retrogamecollector.model.CollectorApp
import org.sydevio.retrogamecollector.ui.components.HeaderCellHolder
import org.sydevio.retrogamecollector.util.Month
import org.sydevio.retrogamecollector.util.inflate

class GameBudgetTrackerActivityAdapter(
    totalAmountFormatted: String,
    yearsData: List<BudgetTrackerDatasource.YearData>,
    val context: Context,
    val app: CollectorApp
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {


    /**
     * Fixed at construction, with list index equal to adapter position. Entries run: an optional
     * total header, then for each year a year header followed by its month headers, each trailed
     * by that month's transactions.
     */
    val cellTypes: List<CellType>
    /**
     * Read when a tap happens rather than at bind time, so it can be set after cells are bound.
     * While it is null, taps do nothing.
     */
    var delegate: GameBudgetTrackerActivityAdapterDelegate? = null

    init {
        val list = mutableListOf<CellType>()
        // An empty formatted total means no overall header is added, so the list starts at the
        // first year header.
        if (totalAmountFormatted.isNotEmpty()) {
            list.add(
                CellType.Header(
                    context.getString(R.string.totalValue) + ": " + totalAmountFormatted,
                    true
                )
            )
        }

        // Newest first: years descend, months descend within a year, and each month's transactions
        // are reversed from their stored order, so a month holding A, B, C shows C, B, A.
        for (data in yearsData.sortedByDescending { it.year }) {
            list.add(CellType.Header("${data.year}: ${data.totalAmountFormattedInPreferrredCurrency}", true))
            for (transactions in data.monthlyTransactions.sortedByDescending { it.month }) {
                list.add(
                    CellType.Header(
                        "${Month.longName(transactions.month, context)} ${transactions.year}: ${transactions.totalAmountFormattedInPreferrredCurrency}",
                        false
                    )
                )
                list.addAll(transactions.transactions.reversed().map { CellType.Transaction(
                    GameBudgetTrackerCellViewModel(it, app)
                )})
            }
        }
        cellTypes = list
    }

    override fun getItemCount(): Int {
        return cellTypes.size
    }

    override fun getItemViewType(position: Int): Int {
        return cellTypes[position].viewType()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Any id other than the header id gets a transaction holder, which relies on viewType()
        // producing only these two ids.
        return if (viewType == CellType.headerViewId) {
            HeaderCellHolder(
                parent.inflate(
                    R.layout.collection_list_header,
                    false
                )
            )
        } else {
            GameBudgetTrackerCellHolder(
                parent.inflate(
                    R.layout.budgettracker_cell,
                    false
                )
            )
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val cellType = cellTypes[position]
        // The casts hold because this holder was created from getItemViewType for the same
        // position.
        when (cellType) {
            is CellType.Transaction -> (holder as GameBudgetTrackerCellHolder).bind(cellType.viewModel, context) {
                delegate?.didSelectTransaction(cellType.viewModel.transaction)
            }
            is CellType.Header -> {
                val h = holder as HeaderCellHolder
                h.bind(cellType.title, cellType.emphasised)
            }
        }
    }

    sealed class CellType {
        companion object {
            /**
             * Returned by viewType() and compared in onCreateViewHolder, so the two values must
             * stay distinct.
             */
            const val settingCellViewId  = 0
            const val headerViewId  = 1
        }

        fun viewType(): Int {
            return when(this) {
                is Transaction -> settingCellViewId
                is Header -> headerViewId
            }
        }

        class Transaction(val viewModel: GameBudgetTrackerCellViewModel): CellType()
        class Header(val title: String, val emphasised: Boolean): CellType()

    }

}
