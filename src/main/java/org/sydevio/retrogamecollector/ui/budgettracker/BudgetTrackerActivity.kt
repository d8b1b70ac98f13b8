/*
 * Shows a budget tracker screen with a grouped bar chart of money spent and earned per month, a
 * list of transactions below it, and a CSV export. It reads the CollectorApp from the launching
 * intent and closes itself if that is missing. A BudgetTrackerActivityViewModel loads the data and
 * calls back here when the data is ready. updateView then hands the chart data, axis labels and a
 * new list adapter to the views on the UI thread. A successful result from a transaction screen
 * makes the view model reload, which runs the same callback path again.
 */
package org.sydevio.retrogamecollector.ui.budgettracker

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager

import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.formatter.IndexAxisValueFormatter

import java.io.File

import kotlinx.android.synthetic.main.activity_budgettracker.*

import org.sydevio.retrogamecollector.R
import org.sydevio.retrogamecollector.coordinator.ActivityCoordinator
import org.sydevio.retrogamecollector.coordinator.SessionManager
import org.sydevio.retrogamecollector.datasource.CSVTransactionsExportHandler
import org.sydevio.retrogamecollector.model.BudgetTransaction
import org.sydevio.retrogamecollector.model.CollectorApp
import org.sydevio.retrogamecollector.util.objectFor

/**
 * Acts as the list adapter's delegate, so tapping a transaction row lands in didSelectTransaction.
 */
class BudgetTrackerActivity : AppCompatActivity(), GameBudgetTrackerActivityAdapterDelegate {

    companion object {
        const val inputCollectorApp = "collectorApp"
    }

    private var collectorApp:CollectorApp? = null
    private lateinit var viewModel: BudgetTrackerActivityViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_budgettracker)

        // Without a CollectorApp there is nothing to load, so the else branch finishes the
        // activity before the view model or chart is set up.
        this.collectorApp = intent.objectFor(inputCollectorApp) as? CollectorApp
        if (this.collectorApp != null) {

            // The first callback runs the export and the second redraws the screen. The view model
            // starts loading as soon as it is constructed, so the data-ready callback can fire
            // from that load.
            this.viewModel = BudgetTrackerActivityViewModel(this, this.collectorApp!!, { didTapMenuExport() }, {
                updateView()
            })

            navigationBar.configure(viewModel.title, description = viewModel.description, icon = viewModel.icon, rightButton = viewModel.rightAction)

            setupChart()
        } else {
            finish()
        }
    }

    /**
     * Sets the chart's static styling once. Each data load in updateView only swaps the data and
     * the axis range.
     */
    private fun setupChart() {

        barChart.legend.isEnabled = true
        barChart.legend.textColor = resources.getColor(R.color.clouds)
        barChart.description.isEnabled = false
        barChart.xAxis.isEnabled = true
        barChart.axisRight.isEnabled = false
        barChart.setDrawBorders(false)
        barChart.setDrawGridBackground(false)
        barChart.setDrawMarkers(false)
        barChart.xAxis.setCenterAxisLabels(true)
        barChart.axisLeft.textColor = resources.getColor(R.color.clouds)
        barChart.axisLeft.setDrawGridLines(false)
        barChart.axisRight.setDrawGridLines(false)
        barChart.setHighlightPerTapEnabled(false)
        barChart.setHighlightPerDragEnabled(false)
        barChart.setDoubleTapToZoomEnabled(false)
        barChart.setDoubleTapToZoomEnabled(false)
        barChart.xAxis.position = XAxis.XAxisPosition.TOP_INSIDE
        barChart.xAxis.textColor = resources.getColor(R.color.clouds)
    }

    private fun updateView() {
        runOnUiThread {
            // Makes the value labels above each bar transparent, so only the bars and axis labels
            // show.
            viewModel.barChartData?.setValueTextColor(resources.getColor(R.color.transparent))
            viewModel.barChartData?.barWidth = 0.4f

            barChart.data = viewModel.barChartData

            // groupBars(fromX, groupSpace, barSpace) places each month's two bars side by side.
            // With a 0.4 bar width, one group spans (0.4 + 0.05) * 2 + 0.06 = 0.96 x-units, so
            // groups start at 0, 0.96, 1.92 and so on.
            barChart.groupBars(0f, 0.06f, 0.05f)
            // Adds one unit past the highest index so the last group is not cut off at the right
            // edge.
            barChart.xAxis.axisMaximum = viewModel.barMax + 1f
            barChart.xAxis.axisMinimum = 0f
            barChart.xAxis.valueFormatter = IndexAxisValueFormatter(viewModel.barIndexLabels)
            barChart.invalidate()

            recyclerView.layoutManager = LinearLayoutManager(this)
            recyclerView.isNestedScrollingEnabled = false

            // Builds a new adapter from the view model's current data on every update. The
            // delegate has to be set again each time.
            val adapter = viewModel.adapter()
            adapter.delegate = this
            recyclerView.adapter = adapter

            this.updateEmptyState()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Cancelled or failed results never trigger a reload.
        if (resultCode != Activity.RESULT_OK) {
            return
        }

        when(requestCode) {
            // Reloads the data, then redraws the chart, list and empty state through updateView.
            ActivityCoordinator.budgetTrackerDidChange -> {
                viewModel.invalidate(onDidLoadData = { this.updateView() })
            }
        }
    }

    private fun updateEmptyState() {
        // Both visibilities come from the same check, so the empty-state view and the list are
        // never shown at once.
        emptyStateView.visibility = if (viewModel.shouldShowEmptyState()) { View.VISIBLE } else { View.GONE }
        recyclerView.visibility = if (viewModel.shouldShowEmptyState()) { View.GONE } else { View.VISIBLE }
        emptyStateView.configure(title = viewModel.emptyStateTitle, subTitle = viewModel.emptyStateSubTitle)
    }

    private fun didTapMenuExport() {
        if (this.collectorApp != null) {
            // Reuses one file name in the cache directory. createNewFile leaves an existing file
            // in place, and the exporter then writes the current transactions into it.
            val file = File(this.cacheDir, "export.csv")
            file.createNewFile()

            CSVTransactionsExportHandler.exportToCSV(file, viewModel.transactions, collectorApp!!)

            // Passes the CSV file with a subject and body text to the coordinator to share it.
            ActivityCoordinator.export(file, this.getString(R.string.exportTransactions), "In attachment you can find an export of all your transactions. You can open this file in a spreadsheet application such as Excel or Numbers.\n\nThis list was generated with Retro Game Collector for iOS/Android, for more information visit https://www.collector-app.example", this)
        }
    }

    override fun didSelectTransaction(transaction: BudgetTransaction) {

        if (this.collectorApp != null) {
            // Looks the game up by the transaction's mediaId. If no game matches, the tap does
            // nothing.
            val game = SessionManager.collectionManager(this.collectorApp!!).gameWith(transaction.mediaId)

            if (game != null) {
                ActivityCoordinator.openBudgetTrackerTransaction(game, transaction, this, this.collectorApp!!)
            }
        }
    }
}
