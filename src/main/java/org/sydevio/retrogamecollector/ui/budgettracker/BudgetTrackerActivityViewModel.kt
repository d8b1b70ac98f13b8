/*
 * Holds everything the budget tracker screen shows: fixed texts and icon, the export button
 * action, and the chart and list data. invalidate asks BudgetTrackerDatasource for transactions
 * grouped by month, stores the results, and builds the two colored bar datasets. It then calls
 * onDidLoadData. The constructor starts the first load. Until that load finishes, the lists are
 * empty, the total is an empty string, barChartData is null and barMax is 0.
 */
package org.sydevio.retrogamecollector.ui.budgettracker

import android.content.Context

import com.github.mikephil.charting.data.BarData
import com.joanzapata.iconify.IconDrawable
import com.joanzapata.iconify.fonts.MaterialIcons

import org.sydevio.retrogamecollector.R
import org.sydevio.retrogamecollector.datasource.BudgetTrackerDatasource
import org.sydevio.retrogamecollector.model.BudgetTransaction
import org.sydevio.retrogamecollector.model.CollectorApp
import org.sydevio.retrogamecollector.ui.components.PGNavigationBarView

class BudgetTrackerActivityViewModel(val context: Context, val app: CollectorApp, onDidTapExport: Function0<Unit>, onDidLoadData:Function0<Unit>) {

    val title = context.getString(R.string.budgetTracker)
    val description = context.getString(R.string.budgetTrackerDescription)
    val icon = IconDrawable(context, MaterialIcons.md_account_balance_wallet).colorRes(R.color.clouds).actionBarSize()
    /**
     * Pressing this navigation bar button runs the export callback passed in by the activity.
     */
    val rightAction:PGNavigationBarView.ButtonAction = PGNavigationBarView.ButtonAction(action = onDidTapExport, textIcon = context.getString(R.string.iconExport))
    var barChartData:BarData? = null
    var barMax:Float = 0F
    private var monthlyTransactions:List<BudgetTrackerDatasource.MonthlyTransactions> = listOf()
    private var yearsData:List<BudgetTrackerDatasource.YearData> = listOf()
    private var totalAmountFormatted:String = ""
    var barIndexLabels:List<String> = listOf()
    val emptyStateTitle = context.getString(R.string.noTransactions)
    val emptyStateSubTitle = context.getString(R.string.budgetTrackerDescription)
    var transactions:List<BudgetTransaction> = listOf()

    init {
        this.invalidate(onDidLoadData)
    }

    /**
     * The screen counts as empty only when there are no monthly groups, whatever the other lists
     * hold.
     */
    fun shouldShowEmptyState(): Boolean {
        return (this.monthlyTransactions.isEmpty())
    }

    /**
     * Builds a fresh adapter from the data as it is now. Calling this before a load finishes gives
     * an adapter over empty data.
     */
    fun adapter():GameBudgetTrackerActivityAdapter {
        return GameBudgetTrackerActivityAdapter(this.totalAmountFormatted, this.yearsData, this.context, this.app)
    }

    fun invalidate(onDidLoadData:Function0<Unit>) {

        BudgetTrackerDatasource.groupedTransactionsByMonth(this.app, { totalAmountFormatted, yearsData, monthlyTransactions, transactions ->

            this.totalAmountFormatted = totalAmountFormatted
            this.yearsData = yearsData
            this.monthlyTransactions = monthlyTransactions
            this.transactions = transactions

            val dataset = BudgetTrackerDatasource.datasetFrom(monthlyTransactions, context)
            // This setColors overload takes color resource ids and resolves them through the
            // context.
            dataset.boughtSet.setColors(intArrayOf(R.color.alizarin), context)
            dataset.soldSet.setColors(intArrayOf(R.color.positiveDark), context)

            // Sold comes first and bought second, so within each month's group the sold bar is
            // drawn on the left.
            this.barChartData = BarData(dataset.soldSet, dataset.boughtSet)
            // barMax holds the last month index as a float. The activity adds 1 to it for the
            // x-axis maximum.
            this.barMax = dataset.maximumIndex.toFloat()
            this.barIndexLabels = dataset.indexLabels

            // Runs only after all fields above are updated, so the callback always reads one
            // consistent set of data.
            onDidLoadData()
        })
    }
}
