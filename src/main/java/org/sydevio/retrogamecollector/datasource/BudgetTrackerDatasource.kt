/*
 * Groups budget transactions into calendar months and years, converts each amount to the preferred
 * currency through ValueModel, and builds bar chart data from the monthly totals.
 * groupedTransactionsByMonth loads every transaction, then runs groupTransactions, yearsDataFrom
 * and the grand-total step in that order, because each step reads the previous step's output. The
 * MonthlyTransactions objects are filled with totals in place after grouping. The same objects are
 * then shared into YearData and passed to datasetFrom.
 */
package org.sydevio.retrogamecollector.datasource

import android.content.Context

import com.github.mikephil.charting.data.BarDataSet
import com.github.mikephil.charting.data.BarEntry

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

import org.sydevio.retrogamecollector.R
import org.sydevio.retrogamecollector.coordinator.SessionManager
import org.sydevio.retrogamecollector.model.BudgetTransaction
import org.sydevio.retrogamecollector.model.CollectorApp
import org.sydevio.retrogamecollector.util.Month
import org.sydevio.retrogamecollector.util.monthValue
import org.sydevio.retrogamecollector.util.yearValue
import org.sydevio.retrogamecollector.viewmodel.ValueModel

import kotlin.math.abs
import kotlin.math.max

class BudgetTrackerDatasource {

    /**
     * The amounts and formatted text hold defaults until groupTransactions fills them in. The
     * bought amount is stored as a non-negative magnitude.
     */
    data class MonthlyTransactions(val month: Int, val year: Int, val transactions: MutableList<BudgetTransaction>, var boughtAmountInPreferredCurrency: Double = 0.0, var soldAmountInPreferredCurrency: Double = 0.0, var totalAmountFormattedInPreferrredCurrency: String = "")
    data class YearData(val year: Int, val monthlyTransactions: List<MonthlyTransactions>, val totalAmountFormattedInPreferrredCurrencyValue: Double, val totalAmountFormattedInPreferrredCurrency: String)

    /**
     * Bar x values are positions in the monthly list, so indexLabels[i] names the bar at x = i.
     */
    data class Dataset(
        val boughtSet: BarDataSet,
        val soldSet: BarDataSet,
        var minimumIndex: Double = 0.0,
        var maximumIndex: Double = 0.0,
        var indexLabels: List<String>
    )

    companion object {
        /**
         * The callback gets the formatted grand total, the years newest first, the months oldest
         * first, and the raw transactions. It is invoked from a Dispatchers.Default thread, so UI
         * work inside it must switch threads.
         */
        fun groupedTransactionsByMonth(app: CollectorApp, onCompletion: (String, List<YearData>, List<MonthlyTransactions>, List<BudgetTransaction>) -> Unit) {
            GlobalScope.launch(Dispatchers.IO) {
                val work = async(Dispatchers.Default) {
                    val collectionManager = SessionManager.collectionManager(app)
                    val transactions = collectionManager.allTransactions()

                    val monthlyTransactions = groupTransactions(transactions)
                    val yearsData = yearsDataFrom(monthlyTransactions)
                    val preferredCurrency = totalAmountFormattedInPreferredCurrency(yearsData)

                    onCompletion(preferredCurrency, yearsData, monthlyTransactions, transactions)
                }

                // Nothing is returned to the caller. Results only reach onCompletion.
                work.await()
            }
        }

        fun datasetFrom(monthlyTransactions: List<MonthlyTransactions>, context: Context): Dataset {
            val boughtAmounts = monthlyTransactions
                .mapIndexed { index, it -> BarEntry(index.toFloat(), it.boughtAmountInPreferredCurrency.toFloat()) }
                .filter { it.y > 0 }
            val soldAmounts = monthlyTransactions
                .mapIndexed { index, it -> BarEntry(index.toFloat(), it.soldAmountInPreferredCurrency.toFloat()) }
                .filter { it.y > 0 }
            val indexLabels = monthlyTransactions.map { Month.shortName(it.month, context) + " " + it.year }

            val minimumIndex = 0.0
            // This is the largest x that has a nonzero bar, not the last month's index. It is 0.0
            // when both sets are empty.
            val maximumIndex = max(boughtAmounts.lastOrNull()?.x?.toDouble() ?: 0.0, soldAmounts.lastOrNull()?.x?.toDouble() ?: 0.0)

            return Dataset(
                BarDataSet(boughtAmounts, context.getString(R.string.bought)),
                BarDataSet(soldAmounts, context.getString(R.string.sold)),
                minimumIndex,
                maximumIndex,
                indexLabels
            )
        }

        private fun groupTransactions(transactions: List<BudgetTransaction>): List<MonthlyTransactions> {
            // Sorting makes transactions of the same year and month contiguous, which is why
            // comparing against only the previous group is enough to group them.
            val sortedTransactions = transactions.sortedBy { it.dateValue }
            val monthsData = mutableListOf<MonthlyTransactions>()
            var lastYear = 0
            var lastMonth = 0

            sortedTransactions.forEach {
                val date = it.date()
                // A transaction joins the current group only when both its year and month match
                // the last group opened.
                if (date.yearValue() == lastYear && date.monthValue() == lastMonth) {
                    monthsData.lastOrNull()?.apply {
                        this.transactions.add(it)
                    }
                } else {
                    lastYear = date.yearValue()
                    lastMonth = date.monthValue()
                    monthsData.add(MonthlyTransactions(lastMonth, lastYear, mutableListOf(it)))
                }
            }

            monthsData.forEach {
                // Transactions with a non-positive cost count as purchases, the rest as sales
                val bought = it.transactions.filter { it.cost <= 0.0 }
                // Everything not counted as bought, which means every transaction with a positive
                // cost.
                val sold = it.transactions.filter { !bought.contains(it) }
                // Purchase costs sum to a negative number, and abs turns it into a magnitude. For
                // example, -10 and -5 give 15.
                it.boughtAmountInPreferredCurrency = abs(
                    bought.map {
                        ValueModel().convert(it.currency, it.cost)
                    }.sum()
                )
                it.soldAmountInPreferredCurrency = sold.map {
                    ValueModel().convert(it.currency, it.cost)
                }.sum()

                // The net is sales minus purchases. For example, sold 20 and bought 15 give 5.
                val totalAmountInPreferredCurrency = it.soldAmountInPreferredCurrency - it.boughtAmountInPreferredCurrency
                it.totalAmountFormattedInPreferrredCurrency = ValueModel().formattedValue(value = totalAmountInPreferredCurrency)
            }

            return monthsData
        }

        private fun yearsDataFrom(monthlyTransactions: List<MonthlyTransactions>): List<YearData> {
            // Years run newest first, while each year's months keep the oldest-first order from
            // grouping.
            val yearsDates = monthlyTransactions.map { it.year }.distinct().sortedDescending()

            val result = mutableListOf<YearData>()
            for (year in yearsDates) {
                val yearTransactions = monthlyTransactions.filter { it.year == year }
                // The year's net is recomputed from the unformatted monthly amounts rather than
                // parsed from the formatted strings.
                val totalAmount = yearTransactions.sumOf { it.soldAmountInPreferredCurrency } - yearTransactions.sumOf { it.boughtAmountInPreferredCurrency }
                result.add(
                    YearData(
                        year,
                        yearTransactions,
                        totalAmount,
                        ValueModel().formattedValue(value = totalAmount)
                    )
                )
            }

            return result
        }

        private fun totalAmountFormattedInPreferredCurrency(yearsData: List<YearData>): String {
            // Summing each year's net gives total sales minus total purchases across all months.
            val totalAmountInPreferredCurrency = yearsData.sumOf { it.totalAmountFormattedInPreferrredCurrencyValue }

            return ValueModel().formattedValue(value = totalAmountInPreferredCurrency)
        }
    }
}
