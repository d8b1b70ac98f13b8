// Stand-in for MPAndroidChart's components (com.github.mikephil.charting.components): Description, Legend, XAxis, YAxis.
package com.github.mikephil.charting.components

import android.graphics.Color
import com.github.mikephil.charting.formatter.ValueFormatter

open class ComponentBase {
    var isEnabled = true
    var textColor: Int = Color.BLACK
}

class Description : ComponentBase() {
    var text: String? = null
}

class Legend : ComponentBase()

open class AxisBase : ComponentBase() {
    /** NaN means: taken from the data. */
    var axisMinimum = Float.NaN
    var axisMaximum = Float.NaN
    var valueFormatter: ValueFormatter? = null
    var isDrawGridLinesEnabled = true
        private set
    var isCenterAxisLabelsEnabled = false
        private set

    fun setDrawGridLines(enabled: Boolean) { isDrawGridLinesEnabled = enabled }
    fun setCenterAxisLabels(enabled: Boolean) { isCenterAxisLabelsEnabled = enabled }
}

class XAxis : AxisBase() {
    enum class XAxisPosition { TOP, BOTTOM, TOP_INSIDE, BOTTOM_INSIDE }

    var position = XAxisPosition.TOP
}

class YAxis : AxisBase()
