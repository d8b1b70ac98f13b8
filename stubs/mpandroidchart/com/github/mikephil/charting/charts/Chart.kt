// Stand-in for MPAndroidChart's chart bases (com.github.mikephil.charting.charts.Chart, BarLineChartBase): plain Views that keep their data and draw it simply.
package com.github.mikephil.charting.charts

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import com.github.mikephil.charting.components.Description
import com.github.mikephil.charting.components.Legend
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.components.YAxis
import com.github.mikephil.charting.data.ChartData
import com.github.mikephil.charting.data.DataSet
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.highlight.Highlight
import com.github.mikephil.charting.listener.ChartTouchListener.ChartGesture
import com.github.mikephil.charting.listener.OnChartGestureListener
import com.github.mikephil.charting.listener.OnChartValueSelectedListener
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

abstract class Chart<T : ChartData<*>>(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    var data: T? = null
    var description = Description()
    val legend = Legend()
    var onChartGestureListener: OnChartGestureListener? = null
    private var selectionListener: OnChartValueSelectedListener? = null
    private var tapHighlight = true
    private var selected: Highlight? = null
    private var downX = 0f
    private var downY = 0f
    protected val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textSize = 12f * resources.displayMetrics.density }

    fun setOnChartValueSelectedListener(listener: OnChartValueSelectedListener?) { selectionListener = listener }
    fun setHighlightPerTapEnabled(enabled: Boolean) { tapHighlight = enabled }
    /** No markers are drawn. */
    fun setDrawMarkers(enabled: Boolean) {}

    /** The entry under a tap at (x, y), if the chart can tell. */
    protected open fun highlightAt(x: Float, y: Float): Pair<Entry, Highlight>? = null

    /**
     * Only taps are recognised here. In MPAndroidChart the touch listener also drags, scales and
     * flings the chart; here any movement past the touch slop is only reported as the end of a
     * DRAG gesture.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = event.x
                downY = event.y
                onChartGestureListener?.onChartGestureStart(event, ChartGesture.NONE)
            }
            MotionEvent.ACTION_UP -> {
                val slop = ViewConfiguration.get(context).scaledTouchSlop
                val tap = abs(event.x - downX) < slop && abs(event.y - downY) < slop
                if (tap) {
                    onChartGestureListener?.onChartSingleTapped(event)
                    if (tapHighlight) select(highlightAt(event.x, event.y))
                    performClick()
                }
                onChartGestureListener?.onChartGestureEnd(event, if (tap) ChartGesture.SINGLE_TAP else ChartGesture.DRAG)
            }
        }
        return true
    }

    override fun performClick(): Boolean = super.performClick()

    /** A tap on the selected value, or on nothing, clears the selection. */
    private fun select(hit: Pair<Entry, Highlight>?) {
        val previous = selected
        if (hit == null || (previous != null && previous.x == hit.second.x && previous.dataSetIndex == hit.second.dataSetIndex)) {
            selected = null
            selectionListener?.onNothingSelected()
        } else {
            selected = hit.second
            selectionListener?.onValueSelected(hit.first, hit.second)
        }
        invalidate()
    }

    protected fun drawValueText(canvas: Canvas, set: DataSet<*>, value: Float, x: Float, y: Float) {
        if (!set.isDrawValuesEnabled) return
        paint.color = set.valueTextColor
        paint.textAlign = Paint.Align.CENTER
        canvas.drawText(String.format("%.1f", value), x, y, paint)
    }

    /** Draws the legend (bottom left) and the description (bottom right). */
    override fun onDraw(canvas: Canvas) {
        val sets = data?.dataSets ?: return
        paint.style = Paint.Style.FILL
        if (legend.isEnabled) {
            var x = 8f
            val y = height - 8f
            sets.forEach { set ->
                val label = set.label ?: return@forEach
                paint.color = set.colorAt(0)
                canvas.drawRect(x, y - paint.textSize * 0.8f, x + paint.textSize * 0.8f, y, paint)
                x += paint.textSize
                paint.color = legend.textColor
                paint.textAlign = Paint.Align.LEFT
                canvas.drawText(label, x, y, paint)
                x += paint.measureText(label) + paint.textSize
            }
        }
        val text = description.text
        if (description.isEnabled && !text.isNullOrEmpty()) {
            paint.color = description.textColor
            paint.textAlign = Paint.Align.RIGHT
            canvas.drawText(text, width - 8f, height - 8f, paint)
        }
    }
}

/** Charts with axes: maps the data onto the area inside the view-port offsets. */
abstract class BarLineChartBase<T : ChartData<*>>(context: Context, attrs: AttributeSet?) : Chart<T>(context, attrs) {
    val xAxis = XAxis()
    val axisLeft = YAxis()
    val axisRight = YAxis()
    private var offsets = floatArrayOf(60f, 30f, 30f, 30f)
    private val area = RectF()
    private var xMin = 0f
    private var xMax = 1f
    private var yMin = 0f
    private var yMax = 1f

    /** The app only turns borders and the grid background off, so neither is drawn. */
    fun setDrawBorders(enabled: Boolean) {}
    fun setDrawGridBackground(enabled: Boolean) {}
    /** Drags and double taps do nothing here. */
    fun setHighlightPerDragEnabled(enabled: Boolean) {}
    fun setDoubleTapToZoomEnabled(enabled: Boolean) {}
    fun setViewPortOffsets(left: Float, top: Float, right: Float, bottom: Float) {
        offsets = floatArrayOf(left, top, right, bottom)
    }

    protected fun px(x: Float) = area.left + (x - xMin) / (xMax - xMin) * area.width()
    protected fun py(y: Float) = area.bottom - (y - yMin) / (yMax - yMin) * area.height()

    protected abstract fun drawSeries(canvas: Canvas, data: T)

    override fun onDraw(canvas: Canvas) {
        val chartData = data ?: return
        area.set(offsets[0], offsets[1], width - offsets[2], height - offsets[3])
        val entries = chartData.dataSets.flatMap { it.values }
        xMin = xAxis.axisMinimum.takeUnless { it.isNaN() } ?: entries.minOfOrNull { it.x } ?: 0f
        xMax = max(xAxis.axisMaximum.takeUnless { it.isNaN() } ?: entries.maxOfOrNull { it.x } ?: 1f, xMin + 1f)
        // The range always reaches down to zero and gets no padding here. MPAndroidChart's YAxis
        // fits its range to the data and adds 10 percent space at the top and bottom by default.
        yMin = min(0f, entries.minOfOrNull { it.y } ?: 0f)
        yMax = max(entries.maxOfOrNull { it.y } ?: 1f, yMin + 1f)
        drawYAxis(canvas, axisLeft, area.left - 6f, Paint.Align.RIGHT)
        drawYAxis(canvas, axisRight, area.right + 6f, Paint.Align.LEFT)
        drawXAxis(canvas)
        drawSeries(canvas, chartData)
        super.onDraw(canvas)
    }

    /**
     * Only three labels (bottom, middle and top) are drawn, and no grid lines. MPAndroidChart
     * draws six labels by default, with a grid line at each.
     */
    private fun drawYAxis(canvas: Canvas, axis: YAxis, x: Float, align: Paint.Align) {
        if (!axis.isEnabled) return
        paint.style = Paint.Style.FILL
        paint.color = axis.textColor
        paint.textAlign = align
        listOf(yMin, (yMin + yMax) / 2, yMax).forEach { value ->
            canvas.drawText(axis.valueFormatter?.getFormattedValue(value) ?: "%.0f".format(value), x, py(value), paint)
        }
    }

    /**
     * One label is drawn for each whole x value, with no grid lines or axis line. MPAndroidChart's
     * XAxis draws both grid lines and an axis line by default.
     */
    private fun drawXAxis(canvas: Canvas) {
        if (!xAxis.isEnabled) return
        val shift = if (xAxis.isCenterAxisLabelsEnabled) 0.5f else 0f
        val y = area.top + paint.textSize
        paint.style = Paint.Style.FILL
        paint.color = xAxis.textColor
        paint.textAlign = Paint.Align.CENTER
        var i = kotlin.math.ceil(xMin).toInt()
        while (i + shift <= xMax) {
            canvas.drawText(xAxis.valueFormatter?.getFormattedValue(i.toFloat()) ?: i.toString(), px(i + shift), y, paint)
            i++
        }
    }
}
