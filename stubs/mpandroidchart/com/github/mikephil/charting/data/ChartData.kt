// Stand-in for MPAndroidChart's chart data (com.github.mikephil.charting.data): ChartData, LineData, BarData, PieData.
package com.github.mikephil.charting.data

/** The data sets one chart shows. */
abstract class ChartData<T : DataSet<*>>(val dataSets: List<T>) {
    fun setValueTextColor(color: Int) {
        dataSets.forEach { it.valueTextColor = color }
    }
}

class LineData(dataSets: List<LineDataSet>) : ChartData<LineDataSet>(dataSets)

class BarData(vararg dataSets: BarDataSet) : ChartData<BarDataSet>(dataSets.toList()) {
    /** Bar width in x units. */
    var barWidth = 0.85f
}

class PieData(dataSet: PieDataSet) : ChartData<PieDataSet>(listOf(dataSet))
