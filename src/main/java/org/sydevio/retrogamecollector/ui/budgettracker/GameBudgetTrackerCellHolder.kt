/*
 * Fills one transaction cell's labels from a cell view model and colours its top and bottom
 * backgrounds by the transaction's sign. Taps go to a callback supplied on each bind.
 */
package org.sydevio.retrogamecollector.ui.budgettracker

import android.content.Context
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import org.sydevio.retrogamecollector.R

class GameBudgetTrackerCellHolder(v: View) : RecyclerView.ViewHolder(v), View.OnClickListener {

    private var view: View = v
    private var onSelect: (() -> Unit)? = null

    fun bind(viewModel: GameBudgetTrackerCellViewModel, context: Context, onSelect: () -> Unit) {
        // Replaces any listener set by an earlier bind, so a recycled holder never fires the
        // callback for the transaction it showed before.
        view.setOnClickListener { onSelect() }
        view.findViewById<TextView>(R.id.dateLabel).text = viewModel.dateText()
        view.findViewById<TextView>(R.id.amountLabel).text = viewModel.amountText()
        view.findViewById<TextView>(R.id.descriptionLabel).text = viewModel.descriptionText()
        view.findViewById<TextView>(R.id.headerLabel).text = viewModel.titleLabel()

        // Both branches set both backgrounds, so a recycled cell never keeps the colours of a
        // previous transaction with the opposite sign.
        when (viewModel.style()) {
            GameBudgetTrackerCellViewModel.Style.Positive -> {
                view.findViewById<ConstraintLayout>(R.id.topBackground).setBackgroundColor(context.resources.getColor(R.color.positiveDark))
                view.findViewById<LinearLayout>(R.id.bottomBackground).setBackgroundColor(context.resources.getColor(R.color.positiveLight))
            }
            GameBudgetTrackerCellViewModel.Style.Negative -> {
                view.findViewById<ConstraintLayout>(R.id.topBackground).setBackgroundColor(context.resources.getColor(R.color.negativeDark))
                view.findViewById<LinearLayout>(R.id.bottomBackground).setBackgroundColor(context.resources.getColor(R.color.negativeLight))
            }
        }
    }

    override fun onClick(p0: View?) {

    }
}
