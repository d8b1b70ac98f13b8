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
    var isCenterAxisLabelsEnabled = false
        private set

    /** The app only turns grid lines off, so none are drawn. */
    fun setDrawGridLines(enabled: Boolean) {}
    fun setCenterAxisLabels(enabled: Boolean) { isCenterAxisLabelsEnabled = enabled }
}

class XAxis : AxisBase() {
    /** The labels are drawn inside the top edge, the only position the app uses. */
    enum class XAxisPosition { TOP_INSIDE }

    var position = XAxisPosition.TOP_INSIDE
}

class YAxis : AxisBase()
