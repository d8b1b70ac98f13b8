/*
 * Shows a pie chart of the view model's data set, a logo image and three toggle buttons that
 * switch what the chart measures. configure must run after the view exists, because it,
 * updateGraph and the selection callbacks all dereference view with !!. It stores the view model,
 * sends chart selection back to this fragment and redraws the chart on each toggle. Selecting a
 * slice or clearing the selection goes to the view model, and the logo is then read again from its
 * selectedLogo.
 */
package org.sydevio.retrogamecollector.ui.overview

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ToggleButton
import androidx.fragment.app.Fragment
import com.github.mikephil.charting.charts.PieChart
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.PieData
import com.github.mikephil.charting.highlight.Highlight
import com.github.mikephil.charting.listener.OnChartValueSelectedListener
import org.sydevio.retrogamecollector.R
import org.sydevio.retrogamecollector.ui.budgettracker.ToggleManager

class OverviewChartFragment : Fragment(), OnChartValueSelectedListener {
    /**
     * Null until configure creates it. Its callback maps the chosen button to a chart method.
     */
    private var toggleManager: ToggleManager? = null
    /**
     * Set only in configure. updateGraph and the selection callbacks throw if they run before it.
     */
    private lateinit var viewModel: OverviewChartFragmentViewModel

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.overview_chart_fragment, container, false)
    }

    fun configure(viewModel: OverviewChartFragmentViewModel) {
        this.viewModel = viewModel

        view!!.apply {
            val logoView = findViewById<ImageView>(R.id.consoleImageView)
            logoView.setImageDrawable(viewModel.selectedLogo)

            val chart = findViewById<PieChart>(R.id.pieChart)
            chart.setOnChartValueSelectedListener(this@OverviewChartFragment)
            this@OverviewChartFragment.toggleManager = ToggleManager(
                listOf(
                    findViewById(R.id.toggleValue),
                    findViewById(R.id.toggleGameCount),
                    findViewById(R.id.toggleCompletion)
                )
            ) { newMode ->
                if (newMode == findViewById<ToggleButton>(R.id.toggleValue)) {
                    viewModel.method = OverviewChartFragmentViewModel.Method.Value
                } else if (newMode == findViewById<ToggleButton>(R.id.toggleGameCount)) {
                    viewModel.method = OverviewChartFragmentViewModel.Method.GameCount
                } else if (newMode == findViewById<ToggleButton>(R.id.toggleCompletion)) {
                    viewModel.method = OverviewChartFragmentViewModel.Method.Completion
                }
                updateGraph()
            }
            // Draws the first chart for the view model's current method, GameCount unless it was
            // changed earlier.
            updateGraph()
        }

    }

    private fun updateGraph() {
        view!!.findViewById<PieChart>(R.id.pieChart).apply {
            // A new PieData wraps dataSet on every call, because the view model replaces the data
            // set instead of changing it in place.
            data = PieData(viewModel.dataSet)
            legend.isEnabled = false
            setHoleColor(this@OverviewChartFragment.resources.getColor(R.color.midnightBlue))
            description.isEnabled = false
            // Forces the chart to redraw with the new data and styling.
            invalidate()
        }
    }

    override fun onValueSelected(e: Entry?, h: Highlight?) {
        // didSelect changes the logo only for pie entries. The image view is then refreshed from
        // selectedLogo in either case.
        viewModel.didSelect(e)
        view!!.apply {
            val logoView = findViewById<ImageView>(R.id.consoleImageView)
            logoView.setImageDrawable(viewModel.selectedLogo)
        }
    }

    override fun onNothingSelected() {
        viewModel.didResetSelection()
        view!!.apply {
            val logoView = findViewById<ImageView>(R.id.consoleImageView)
            logoView.setImageDrawable(viewModel.selectedLogo)
        }
    }
}
