/*
 * Builds the line-chart data for the collection history screen, reading the stored graph sort
 * preference once to choose both the label and the metric plotted. Each history entry becomes one
 * point: x is the number of days since the first entry, y is the game count, converted collection
 * value or remaining count. With no active session the history is empty, and any history of two or
 * fewer entries yields a fixed placeholder curve with showEmptyState set. All fields are computed
 * in the constructor and never change afterwards.
 */
package org.sydevio.retrogamecollector.ui.more

import android.content.Context
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineDataSet
import org.sydevio.retrogamecollector.R
import org.sydevio.retrogamecollector.coordinator.Preferences
import org.sydevio.retrogamecollector.coordinator.SessionManager
import org.sydevio.retrogamecollector.model.CollectorApp
import org.sydevio.retrogamecollector.util.Utils
import org.sydevio.retrogamecollector.viewmodel.ValueModel

class CollectionHistoryFragmentViewModel(context: Context, collectorApp: CollectorApp) {
    val graphSortMethod = Preferences.graphSortMethod()
    val graphDescription =
        when (graphSortMethod) {
            Preferences.GraphSortMethod.GameCount -> context.getString(R.string.gameCount)
            Preferences.GraphSortMethod.CollectionValue -> context.getString(R.string.collectionValue)
            Preferences.GraphSortMethod.Remaining -> context.getString(R.string.remaining)
        }
    val showEmptyState: Boolean
    val dataSet: LineDataSet

    init {
        val historyEntries =
            if (SessionManager.sessionActive()) {
                SessionManager.collectionManager(collectorApp).historyEntries
            } else {
                emptyList()
            }
        val entries = mutableListOf<Entry>()
        // Two or fewer entries count as too few to chart, so a history of exactly two points still
        // shows the empty state.
        showEmptyState = historyEntries.size <= 2
        dataSet =
                if (showEmptyState) {
                    // Fixed sample points drawn behind the empty state; they do not come from the
                    // user's history.
                    LineDataSet(
                        listOf(
                            Entry(0f, 5f),
                            Entry(2f, 8f),
                            Entry(4f, 6f),
                            Entry(8f, 15f)
                        ), null
                    )
                } else {

                    val valueModel = ValueModel()
                    // The first entry is the time origin, so the first point always sits at x = 0.
                    val referenceEntry = historyEntries.firstOrNull()

                    for (entry in historyEntries) {
                        // The elvis fallback makes the difference 0 if there is no reference; it
                        // cannot trigger here, because this branch needs more than two entries.
                        val difference = entry.dateValue - (referenceEntry?.dateValue ?: entry.dateValue)
                        // For example, if secondsInOneDay returns 86400, an entry dated 172800
                        // seconds after the first maps to x = 2.
                        val days = difference / Utils.secondsInOneDay()

                        val value =
                            when (graphSortMethod) {
                                Preferences.GraphSortMethod.GameCount -> entry.gameCount
                                // Only the collection value passes through ValueModel.convert
                                // before plotting; the counts are plotted as stored.
                                Preferences.GraphSortMethod.CollectionValue -> valueModel.convert(
                                    value = entry.collectionValue.toDouble()
                                )
                                Preferences.GraphSortMethod.Remaining -> entry.remainingCount
                            }

                        // Both axes are narrowed to Float because the chart's Entry takes floats.
                        entries.add(Entry(days.toFloat(), value.toFloat()))
                    }
                    LineDataSet(entries, null)
                }
    }
}
