// Stand-in for MPAndroidChart's PieChart (com.github.mikephil.charting.charts.PieChart): draws the slices round a hole; a tap selects the slice under it.
package com.github.mikephil.charting.charts

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.PieData
import com.github.mikephil.charting.highlight.Highlight
import kotlin.math.atan2
import kotlin.math.hypot
import kotlin.math.min

/**
 * Slices cannot be turned by dragging here, unlike MPAndroidChart, where pie rotation is enabled
 * by default.
 */
class PieChart @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    Chart<PieData>(context, attrs) {

    private var holeColor = Color.WHITE

    fun setHoleColor(color: Int) { holeColor = color }

    private val radius get() = min(width, height) / 2f * 0.9f

    override fun onDraw(canvas: Canvas) {
        val set = data?.dataSets?.firstOrNull() ?: return
        val total = set.values.sumOf { it.value.toDouble() }.toFloat()
        if (total > 0f) {
            val cx = width / 2f
            val cy = height / 2f
            val oval = RectF(cx - radius, cy - radius, cx + radius, cy + radius)
            paint.style = Paint.Style.FILL
            var start = 270f
            set.values.forEachIndexed { i, e ->
                val sweep = e.value / total * 360f
                paint.color = set.colorAt(i)
                canvas.drawArc(oval, start, sweep, true, paint)
                val mid = Math.toRadians((start + sweep / 2).toDouble())
                drawValueText(canvas, set, e.value, cx + radius * 0.75f * Math.cos(mid).toFloat(), cy + radius * 0.75f * Math.sin(mid).toFloat())
                start += sweep
            }
            paint.color = holeColor
            // Only the hole is painted. MPAndroidChart also draws a translucent ring just outside
            // the hole by default.
            canvas.drawCircle(cx, cy, radius / 2, paint)
        }
        super.onDraw(canvas)
    }

    /** The slice under (x, y): its angle from the top, clockwise, picks the slice. */
    override fun highlightAt(x: Float, y: Float): Pair<Entry, Highlight>? {
        val set = data?.dataSets?.firstOrNull() ?: return null
        val dx = x - width / 2f
        val dy = y - height / 2f
        val total = set.values.sumOf { it.value.toDouble() }.toFloat()
        if (hypot(dx, dy) > radius || total <= 0f) return null
        val angle = (Math.toDegrees(atan2(dy, dx).toDouble()).toFloat() + 90f + 360f) % 360f
        var end = 0f
        set.values.forEachIndexed { i, e ->
            end += e.value / total * 360f
            if (angle < end) return e to Highlight(i.toFloat(), 0)
        }
        return null
    }
}
