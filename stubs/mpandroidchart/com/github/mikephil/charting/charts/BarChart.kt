// Stand-in for MPAndroidChart's BarChart (com.github.mikephil.charting.charts.BarChart): draws the entries as bars, grouped by x.
package com.github.mikephil.charting.charts

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import com.github.mikephil.charting.data.BarData
import kotlin.math.max
import kotlin.math.min

class BarChart @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    BarLineChartBase<BarData>(context, attrs) {

    /** fromX, groupSpace and barSpace of groupBars, or null while the bars are not grouped. */
    private var grouping: FloatArray? = null

    /**
     * Places the bars of all data sets side by side: the group for index i starts at
     * fromX + i * (groupSpace + sets * (barWidth + barSpace)).
     */
    fun groupBars(fromX: Float, groupSpace: Float, barSpace: Float) {
        grouping = floatArrayOf(fromX, groupSpace, barSpace)
    }

    override fun drawSeries(canvas: Canvas, data: BarData) {
        val width = data.barWidth
        val sets = data.dataSets.size
        paint.style = Paint.Style.FILL
        data.dataSets.forEachIndexed { j, set ->
            set.values.forEachIndexed { i, e ->
                val g = grouping
                // Takes e.x as the group number and leaves the entries untouched; the library's
                // groupBars rewrites each entry's x, grouping by entry index.
                val left = if (g == null) e.x - width / 2 else
                    g[0] + e.x * (g[1] + sets * (width + g[2])) + g[2] / 2 + j * (width + g[2])
                paint.color = set.colorAt(i)
                canvas.drawRect(px(left), py(max(e.y, 0f)), px(left + width), py(min(e.y, 0f)), paint)
                drawValueText(canvas, set, e.y, px(left + width / 2), py(max(e.y, 0f)) - 4f)
            }
        }
    }
}
