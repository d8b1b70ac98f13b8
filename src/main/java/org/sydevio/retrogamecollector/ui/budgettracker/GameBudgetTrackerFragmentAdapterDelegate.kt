/*
 * Callback the adapter uses to report a tapped transaction row to its owner.
 */
package org.sydevio.retrogamecollector.ui.budgettracker

import org.sydevio.retrogamecollector.model.BudgetTransaction

interface GameBudgetTrackerFragmentAdapterDelegate {
    fun didSelectTransaction(transaction: BudgetTransaction)
}
