/*
 * Holds a game's transactions, fetched from the session's collection manager for collectorApp,
 * along with the empty-state strings, and builds list adapters from them. The list is fetched when
 * the object is built and again only when reloadTransactions runs.
 */
package org.sydevio.retrogamecollector.ui.budgettracker

import android.content.Context
import org.sydevio.retrogamecollector.R
import org.sydevio.retrogamecollector.coordinator.SessionManager
import org.sydevio.retrogamecollector.model.BudgetTransaction
import org.sydevio.retrogamecollector.model.CollectorApp
import org.sydevio.retrogamecollector.model.Game

class GameBudgetTrackerViewModel(val game: Game,
                                 val context: Context,
                                 val collectorApp: CollectorApp) {
    private var transactions: ArrayList<BudgetTransaction> = SessionManager.collectionManager(collectorApp).transactions(game)

    val emptyStateTitle: String = context.getString(R.string.noTransactions)
    val emptyStateSubTitle: String = context.getString(R.string.noTransactionsDescription)

    fun shouldShowEmptyState(): Boolean {
        return this.transactions.isEmpty()
    }

    fun reloadTransactions() {
        transactions = SessionManager.collectionManager(collectorApp).transactions(game)
    }

    /**
     * Each call builds a new adapter over the list held at that moment, so a later reload only
     * reaches the screen once a new adapter is requested.
     */
    fun adapter(): GameBudgetTrackerFragmentAdapter {
        return GameBudgetTrackerFragmentAdapter(transactions, context, collectorApp)
    }
}
