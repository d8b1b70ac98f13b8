/*
 * Shows a collection history line chart that a host fills through a view model. onViewCreated
 * styles the chart once: it hides the legend, the x axis and the right axis, and turns off
 * highlighting and double-tap zoom. It also wires single taps to the delegate. configureWith must
 * run after the view exists; it sets the empty state and then styles and installs the view model's
 * data set. ChartListener narrows the library's gesture callbacks down to a single tap action.
 */
package org.sydevio.retrogamecollector.ui.more

import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.components.Description
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import com.github.mikephil.charting.listener.ChartTouchListener
import com.github.mikephil.charting.listener.OnChartGestureListener

import org.sydevio.retrogamecollector.R
import org.sydevio.retrogamecollector.util.Utils

class CollectionHistoryFragment: Fragment() {
    private lateinit var viewModel: CollectionHistoryFragmentViewModel
    /**
     * When no delegate is set, taps on the chart are ignored.
     */
    var delegate: CollectionHistoryFragmentDelegate? = null

    public override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.linegraphchart_fragment, container, false)
    }

    /**
     * Calling this before onCreateView has returned a view makes requireView throw. Each call
     * replaces the stored view model and the chart data.
     */
    fun configureWith(viewModel: CollectionHistoryFragmentViewModel) {
        this.viewModel = viewModel
        // In the empty state the label is shown and the chart is dimmed to 40% opacity instead of
        // hidden, so the chart still draws behind the label.
        requireView().findViewById<TextView>(R.id.emptyStateLabel).visibility = if (viewModel.showEmptyState) View.VISIBLE else View.GONE
        requireView().findViewById<LineChart>(R.id.lineChart).alpha = if (viewModel.showEmptyState) 0.4.toFloat() else 1.0.toFloat()
        applyDataSet(viewModel.dataSet)
    }

    public override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<LineChart>(R.id.lineChart).legend.isEnabled = false
        requireView().findViewById<LineChart>(R.id.lineChart).xAxis.isEnabled = false
        requireView().findViewById<LineChart>(R.id.lineChart).axisRight.isEnabled = false
        requireView().findViewById<LineChart>(R.id.lineChart).setDrawBorders(false)
        requireView().findViewById<LineChart>(R.id.lineChart).setDrawGridBackground(false)
        requireView().findViewById<LineChart>(R.id.lineChart).setDrawMarkers(false)
        requireView().findViewById<LineChart>(R.id.lineChart).axisLeft.setDrawGridLines(false)
        requireView().findViewById<LineChart>(R.id.lineChart).axisRight.setDrawGridLines(false)
        requireView().findViewById<LineChart>(R.id.lineChart).setHighlightPerTapEnabled(false)
        requireView().findViewById<LineChart>(R.id.lineChart).setHighlightPerDragEnabled(false)
        // The wide left offset leaves room for the labels of the left axis, the only axis still
        // enabled.
        requireView().findViewById<LineChart>(R.id.lineChart).setViewPortOffsets(100.0.toFloat(), 4.0.toFloat(), 4.0.toFloat(), 4.0.toFloat())
        requireView().findViewById<LineChart>(R.id.lineChart).setDoubleTapToZoomEnabled(false)
        requireView().findViewById<LineChart>(R.id.lineChart).setDoubleTapToZoomEnabled(false)
        requireView().findViewById<LineChart>(R.id.lineChart).onChartGestureListener = ChartListener(onTap = {
            delegate?.didTapOnGraph()
        })
        // The colours depend on dark mode as it was when the view was created; switching mode
        // later does not restyle these views until they are created again.
        requireView().findViewById<LineChart>(R.id.lineChart).axisLeft.textColor = resources.getColor(if (Utils.darkmodeActive()) R.color.clouds else R.color.midnightBlue)
        requireView().findViewById<TextView>(R.id.emptyStateLabel).setTextColor(resources.getColor(if (!Utils.darkmodeActive()) R.color.asbestos else R.color.clouds))
    }

    /**
     * This method reads viewModel.graphDescription, so viewModel must be assigned first, as
     * configureWith does. The passed data set is changed in place.
     */
    private fun applyDataSet(dataSet: LineDataSet) {
        dataSet.setDrawFilled(true)
        val color = if (Utils.darkmodeActive()) {
            R.color.clouds
        } else {
            R.color.belizeHole
        }
        val context = requireContext()
        dataSet.fillColor = context.resources.getColor(color)
        // setColors with a Context takes colour resource ids and resolves them itself, so the raw
        // id goes in here, while fillColor needs the resolved colour value.
        dataSet.setColors(intArrayOf(color), context)
        dataSet.mode = LineDataSet.Mode.CUBIC_BEZIER
        dataSet.setDrawCircles(false)
        dataSet.setDrawCircleHole(false)
        dataSet.setDrawValues(false)
        // A new LineData replaces any earlier chart data; the invalidate call at the end redraws
        // the chart.
        val lineData = LineData(listOf(dataSet))
        requireView().findViewById<LineChart>(R.id.lineChart).data = lineData
        val description = Description()
        // The description text always uses midnightBlue, even in dark mode, unlike the axis
        // labels.
        description.textColor = resources.getColor(R.color.midnightBlue)
        description.text = viewModel.graphDescription
        requireView().findViewById<LineChart>(R.id.lineChart).description = description
        requireView().findViewById<LineChart>(R.id.lineChart).invalidate()
    }

    /**
     * Only the single-tap callback does anything. Tap highlighting is turned off, so a single tap
     * only notifies the delegate.
     */
    class ChartListener(private val onTap: () -> Unit): OnChartGestureListener {
        public override fun onChartGestureEnd(me: MotionEvent?, lastPerformedGesture: ChartTouchListener.ChartGesture?) {}

        public override fun onChartSingleTapped(me: MotionEvent?) {
            onTap.invoke()
        }

        public override fun onChartFling(me1: MotionEvent?, me2: MotionEvent?, velocityX: Float, velocityY: Float) {}

        public override fun onChartLongPressed(me: MotionEvent?) {}

        public override fun onChartGestureStart(me: MotionEvent?, lastPerformedGesture: ChartTouchListener.ChartGesture?) {}

        public override fun onChartDoubleTapped(me: MotionEvent?) {}

        public override fun onChartTranslate(me: MotionEvent?, dX: Float, dY: Float) {}

        public override fun onChartScale(me: MotionEvent?, scaleX: Float, scaleY: Float) {}
    }
}
