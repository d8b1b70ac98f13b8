// Stand-in for MPAndroidChart's value formatters (com.github.mikephil.charting.formatter): ValueFormatter, IndexAxisValueFormatter.
package com.github.mikephil.charting.formatter

import kotlin.math.roundToInt

abstract class ValueFormatter {
    abstract fun getFormattedValue(value: Float): String
}

/** Labels an axis value by its index in labels; values outside the list get no label. */
class IndexAxisValueFormatter(private val labels: List<String>) : ValueFormatter() {
    override fun getFormattedValue(value: Float): String = labels.getOrNull(value.roundToInt()) ?: ""
}
