/*
 * Callbacks the fragment sends its owner for the add button, the budget tracker button and a
 * tapped transaction.
 */
package org.sydevio.retrogamecollector.ui.budgettracker

import org.sydevio.retrogamecollector.model.BudgetTransaction

interface GameBudgetTrackerFragmentDelegate {
    fun didTapAdd()
    fun didTapOpenBudgetTracker()
    fun didSelectTransaction(transaction: BudgetTransaction)
}
