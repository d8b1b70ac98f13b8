// Stand-in for MPAndroidChart's LineChart (com.github.mikephil.charting.charts.LineChart): draws each data set as a line.
package com.github.mikephil.charting.charts

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import com.github.mikephil.charting.data.LineData

class LineChart @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    BarLineChartBase<LineData>(context, attrs) {

    override fun drawSeries(canvas: Canvas, data: LineData) {
        data.dataSets.forEach { set ->
            val points = set.values.sortedBy { it.x }.map { px(it.x) to py(it.y) }
            if (points.isEmpty()) return@forEach
            val path = Path().apply { moveTo(points[0].first, points[0].second) }
            // Each line is always smoothed into cubic curves, and no circles mark the points.
            // MPAndroidChart's LineDataSet defaults to straight segments with a circle at each
            // entry.
            points.zipWithNext { (x0, y0), (x1, y1) ->
                val mid = (x1 - x0) / 2
                path.cubicTo(x0 + mid, y0, x1 - mid, y1, x1, y1)
            }
            if (set.isDrawFilledEnabled) {
                val fill = Path(path).apply {
                    lineTo(points.last().first, py(0f))
                    lineTo(points[0].first, py(0f))
                    close()
                }
                paint.style = Paint.Style.FILL
                paint.color = set.fillColor
                paint.alpha = 85
                canvas.drawPath(fill, paint)
            }
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = 2f
            paint.color = set.colorAt(0)
            canvas.drawPath(path, paint)
            paint.style = Paint.Style.FILL
            set.values.forEach { e -> drawValueText(canvas, set, e.y, px(e.x), py(e.y) - 10f) }
        }
    }
}
