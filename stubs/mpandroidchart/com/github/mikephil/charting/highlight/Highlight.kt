// Stand-in for MPAndroidChart's Highlight (com.github.mikephil.charting.highlight): which value a tap selected.
package com.github.mikephil.charting.highlight

class Highlight(val x: Float, val dataSetIndex: Int)
