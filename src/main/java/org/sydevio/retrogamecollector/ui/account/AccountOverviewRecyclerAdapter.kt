/*
 * Adapter that turns a list of cell view models into settings_cell rows and reports a tapped row
 * as its Type. Each bind stores a closure in the holder, and the holder acts as its own click
 * listener.
 */
package org.sydevio.retrogamecollector.ui.account

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.sydevio.retrogamecollector.R
import org.sydevio.retrogamecollector.util.inflate

class AccountOverviewRecyclerAdapter(val cellViewModels: List<AccountOverviewCellViewModel>, val onSelect: (AccountOverviewCellViewModel.Type)->Unit): RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // There is only one row layout, so viewType is ignored.
        return CellHolder(parent.inflate( R.layout.settings_cell, false))
    }

    override fun getItemCount(): Int {
        return cellViewModels.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The closure captures this position's view model, so a recycled holder reports the type
        // of the row it was last bound to.
        val viewModel = this.cellViewModels[position]
        (holder as CellHolder).bind(viewModel) { onSelect(viewModel.cellType) }
    }

    class CellHolder(private val view: View):RecyclerView.ViewHolder(view), View.OnClickListener {

        /**
         * Null until the first bind; a click before then does nothing.
         */
        private var onSelect: (()->Unit)? = null

        override fun onClick(v: View?) {
            onSelect?.invoke()
        }

        fun bind(viewModel: AccountOverviewCellViewModel, onSelect: ()->Unit) {
            view.findViewById<ImageView>(R.id.imageView).setImageDrawable(viewModel.icon)
            view.findViewById<TextView>(R.id.titleLabel).text = viewModel.title
            view.findViewById<TextView>(R.id.subtitleLabel).text = viewModel.subtitle
            // Replaced on every bind, so a recycled view never keeps the previous row's action.
            this.onSelect = onSelect
            view.setOnClickListener(this)
        }
    }

}
