// Stand-in for MPAndroidChart's entries (com.github.mikephil.charting.data): Entry, BarEntry, PieEntry.
package com.github.mikephil.charting.data

/** One point of a chart: x and y. */
open class Entry(var x: Float, var y: Float)

class BarEntry(x: Float, y: Float) : Entry(x, y)

/** A pie slice: its value (kept as y) and its label. */
class PieEntry(value: Float, val label: String) : Entry(0f, value) {
    val value: Float get() = y
}
