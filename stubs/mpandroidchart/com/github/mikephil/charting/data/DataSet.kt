// Stand-in for MPAndroidChart's data sets (com.github.mikephil.charting.data): DataSet, LineDataSet, BarDataSet, PieDataSet.
package com.github.mikephil.charting.data

import android.content.Context
import android.graphics.Color

/** A labelled list of entries with the colours and value text to draw them with. */
open class DataSet<T : Entry>(val values: List<T>, val label: String?) {
    var colors: List<Int> = listOf(Color.rgb(64, 160, 220))
    var valueTextColor: Int = Color.BLACK
    var isDrawValuesEnabled = true
        private set

    /** The ints are colour resource ids, resolved through the context. */
    fun setColors(colorIds: IntArray, context: Context) {
        colors = colorIds.map { context.getColor(it) }
    }

    fun setDrawValues(enabled: Boolean) {
        isDrawValuesEnabled = enabled
    }

    fun colorAt(index: Int): Int = colors[index % colors.size]
}

class LineDataSet(values: List<Entry>, label: String?) : DataSet<Entry>(values, label) {
    /** Lines are drawn as cubic curves, the only mode the app uses. */
    enum class Mode { CUBIC_BEZIER }

    var mode = Mode.CUBIC_BEZIER
    var fillColor: Int = Color.rgb(64, 160, 220)
    var isDrawFilledEnabled = false
        private set

    fun setDrawFilled(enabled: Boolean) { isDrawFilledEnabled = enabled }
    /** The app only turns the circles off, so none are drawn. */
    fun setDrawCircles(enabled: Boolean) {}
    fun setDrawCircleHole(enabled: Boolean) {}
}

class BarDataSet(values: List<BarEntry>, label: String?) : DataSet<BarEntry>(values, label)

class PieDataSet(values: List<PieEntry>, label: String?) : DataSet<PieEntry>(values, label)
