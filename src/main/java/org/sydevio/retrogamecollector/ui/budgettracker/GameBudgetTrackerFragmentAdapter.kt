/*
 * Binds each BudgetTransaction to a cell inflated from budgettracker_cell by wrapping it in a cell
 * view model, and reports row taps to its delegate.
 */
package org.sydevio.retrogamecollector.ui.budgettracker

import android.content.Context
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import org.sydevio.retrogamecollector.R
import org.sydevio.retrogamecollector.model.BudgetTransaction
import org.sydevio.retrogamecollector.model.CollectorApp
import org.sydevio.retrogamecollector.util.inflate

class GameBudgetTrackerFragmentAdapter(val transactions: ArrayList<BudgetTransaction>, val context: Context, val collectorApp: CollectorApp) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    var delegate: GameBudgetTrackerFragmentAdapterDelegate? = null

    override fun getItemCount(): Int {
        return transactions.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val itemView = parent.inflate(R.layout.budgettracker_cell, false)
        return GameBudgetTrackerCellHolder(itemView)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The cast holds because onCreateViewHolder only ever creates GameBudgetTrackerCellHolder.
        val cellHolder = holder as GameBudgetTrackerCellHolder
        val transaction = transactions[position]
        cellHolder.bind(GameBudgetTrackerCellViewModel(transaction, collectorApp), context) {
            // The list is indexed with the position captured at bind time, and only when the row
            // is tapped; a null delegate drops the tap.
            delegate?.didSelectTransaction(transactions[position])
        }
    }
}
