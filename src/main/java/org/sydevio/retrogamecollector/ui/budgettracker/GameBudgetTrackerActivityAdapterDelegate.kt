/*
 * Callback the adapter uses to report which transaction cell was tapped.
 */
package org.sydevio.retrogamecollector.ui.budgettracker

import org.sydevio.retrogamecollector.model.BudgetTransaction

interface GameBudgetTrackerActivityAdapterDelegate {
    fun didSelectTransaction(transaction: BudgetTransaction)
}
