/*
 * Shows one game's budget transactions in a list, or an empty-state view when there are none, and
 * passes taps on the add button, the budget tracker button and list rows on to its delegate. The
 * fragment's view must exist before configureWith is called, because configureWith stores the view
 * model and at once builds the list through requireView. reload fetches the transactions again and
 * rebuilds the adapter. Row taps come back from the adapter through the adapter delegate interface
 * and are forwarded unchanged.
 */
package org.sydevio.retrogamecollector.ui.budgettracker

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.joanzapata.iconify.widget.IconButton
import org.sydevio.retrogamecollector.R
import org.sydevio.retrogamecollector.model.BudgetTransaction
import org.sydevio.retrogamecollector.ui.components.EmptyStateView

class GameBudgetTrackerFragment : Fragment(), GameBudgetTrackerFragmentAdapterDelegate {
    /**
     * Calling reload before configureWith throws, because this property is still unset.
     */
    private lateinit var viewModel: GameBudgetTrackerViewModel

    var delegate: GameBudgetTrackerFragmentDelegate? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.game_budgettracker_fragment, container, false)
    }

    /**
     * Button listeners are attached here, after the view exists; while delegate is null, taps do
     * nothing.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        requireView().findViewById<IconButton>(R.id.addButton).setOnClickListener {
            delegate?.didTapAdd()
        }

        requireView().findViewById<IconButton>(R.id.budgetTrackerButton).setOnClickListener {
            delegate?.didTapOpenBudgetTracker()
        }
    }

    fun configureWith(viewModel: GameBudgetTrackerViewModel) {
        this.viewModel = viewModel

        updateView()
    }

    fun reload() {
        viewModel.reloadTransactions()
        updateView()
    }

    private fun updateView() {
        // Each call installs a fresh layout manager and adapter, so reload rebuilds the whole list
        // rather than updating rows.
        requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(context)
        requireView().findViewById<RecyclerView>(R.id.recyclerView).isNestedScrollingEnabled = false

        val adapter = viewModel.adapter()
        // Setting this as the adapter's delegate routes row taps through didSelectTransaction
        // below.
        adapter.delegate = this
        requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter

        updateEmptyState()
    }

    private fun updateEmptyState() {
        // Both lines read the same empty check, so exactly one of the empty view and the list is
        // shown.
        requireView().findViewById<EmptyStateView>(R.id.emptyStateView).isVisible = viewModel.shouldShowEmptyState()
        requireView().findViewById<RecyclerView>(R.id.recyclerView).isGone = viewModel.shouldShowEmptyState()

        requireView().findViewById<EmptyStateView>(R.id.emptyStateView).configure(viewModel.emptyStateTitle, viewModel.emptyStateSubTitle, null)
    }

    override fun didSelectTransaction(transaction: BudgetTransaction) {
        delegate?.didSelectTransaction(transaction)
    }
}
