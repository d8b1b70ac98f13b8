/*
 * Builds a pie data set for a list of collector apps from stored per-app figures, using one of
 * three measures, and reports a summary through onDidChangeStatus. Each rebuild drops values that
 * are not above zero and keeps the ungrouped entries for averaging. It then folds slices under 6%
 * of the total into one "Others" slice. Changing method regenerates dataSet before reporting, so
 * the callback sees figures for the new measure. Construction does the same for GameCount, so the
 * callback runs before the constructor returns.
 */
package org.sydevio.retrogamecollector.ui.overview

import android.content.Context
import android.graphics.drawable.Drawable
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.PieDataSet
import com.github.mikephil.charting.data.PieEntry
import org.sydevio.retrogamecollector.R
import org.sydevio.retrogamecollector.coordinator.Preferences
import org.sydevio.retrogamecollector.model.CollectorApp

class OverviewChartFragmentViewModel(
    val apps: List<CollectorApp>,
    private val appIconDatasource: AppIconDatasource,
    private val context: Context,
    val onDidChangeStatus: (StatusUpdate) -> Unit
) {
    /**
     * For GameCount and Value, value is the sum of the slices. For Completion, it is the average
     * completion as a percentage and infoText is "AVG".
     */
    data class StatusUpdate(
        val method: Method,
        val value: Float?,
        val infoText: String?
    )

    enum class Method {
        GameCount, Value, Completion
    }

    var selectedLogo: Drawable?
    lateinit var dataSet: PieDataSet
    /**
     * Holds the filtered entries before grouping. It is replaced on each generateDataSet call and
     * read only for the average.
     */
    private var ungroupedEntries = listOf<PieEntry>()
    var method: Method = Method.GameCount
        set(value) {
            field = value
            dataSet = generateDataSet()
            didChangeStatus(value)
        }

    init {
        selectedLogo = defaultLogo()
        // A property initializer does not run the custom setter, so the first data set and status
        // are produced here.
        dataSet = generateDataSet()
        didChangeStatus(method)
    }

    private fun didChangeStatus(method: Method) {
        when (method) {
            Method.GameCount, Method.Value -> {
                onDidChangeStatus.invoke(
                    StatusUpdate(
                        method,
                        totalsForDataSet(),
                        null
                    )
                )
            }
            Method.Completion -> {
                onDidChangeStatus.invoke(
                    StatusUpdate(
                        method,
                        averageFromDataSet() * 100.0f,
                        "AVG"
                    )
                )
            }
        }
    }

    private fun generateDataSet(): PieDataSet {
        var entries = when (method) {
            Method.GameCount -> {
                apps.map { app ->
                    PieEntry(
                        Preferences.lastOwnedGameCount(app)?.toFloat() ?: 0f,
                        app.settings.prefs_SHORTAPPID
                    )
                }
            }
            Method.Value -> {
                apps.map { app ->
                    PieEntry(
                        Preferences.lastTotalCollectionValue(app)?.toFloat() ?: 0f,
                        app.settings.prefs_SHORTAPPID
                    )
                }
            }
            Method.Completion -> {
                apps.map { app ->
                    PieEntry(
                        (Preferences.lastOwnedGameCount(app)?.toFloat() ?: 0f) / (Preferences.lastTotalGameCount(
                            app
                        )?.toFloat() ?: 1f),
                        app.settings.prefs_SHORTAPPID
                    )
                }
            }
        }

        // Filter out 0 values.
        entries = entries.filter { it.value > 0 }
        ungroupedEntries = entries

        return PieDataSet(groupPieEntriesIfNeeded(entries), null).apply {
            // These are color resource ids, which setColors resolves through context.
            setColors(intArrayOf(R.color.sunflower, R.color.carrot, R.color.alizarin, R.color.dodgerBlue,
                R.color.wisteria, R.color.greenSea, R.color.thunderbird, R.color.positiveDark,
                R.color.positiveLight, R.color.belizeHole, R.color.negativeLight, R.color.negativeDark
            ), context)
            setDrawValues(false)
        }
    }

    private fun totalsForDataSet(): Float {
        // Grouping keeps the sum, because "Others" holds the total of the slices it replaces. For
        // example, slices 50, 45, 3 and 2 sum to 100 either way.
        return dataSet.values.sumOf { it.value.toDouble() }.toFloat()
    }

    private fun averageFromDataSet(): Float {
        // The average is taken before grouping, so the apps in the "Others" entry count one by one.
        val values = ungroupedEntries.map { it.value.toDouble() }
        val avg = values.average().toFloat()
        // An empty list averages to NaN, so having no entries reports 0. For example, ratios 0.5
        // and 0.25 give 0.375, which is reported as 37.5.
        return if (avg.isNaN()) 0.0f else avg
    }

    private fun groupPieEntriesIfNeeded(entries: List<PieEntry>): List<PieEntry> {
        // For example, values 50, 45, 3 and 2 give a total of 100. The 3% and 2% entries fall
        // below 6% and become one "Others" slice of 5, leaving 50, 45 and 5. An empty list has no
        // minor entries and is returned unchanged.
        val total = entries.sumOf { it.value.toDouble() }.toFloat()
        val minorEntries = entries.filter { entry ->
            val percentage = (entry.value / total) * 100
            percentage < 6  // Only group entries below 6%
        }

        // If there are no entries below threshold, return original entries
        if (minorEntries.isEmpty()) return entries

        // Filter out entries that will be grouped
        val remainingEntries = entries.filter { it !in minorEntries }
        val mutableList = remainingEntries.toMutableList()

        // Add a single "Others" entry with sum of combined values
        val combinedValue = minorEntries.sumOf { it.value.toDouble() }.toFloat()
        // Even a single small entry is replaced by "Others", so its app label is no longer in the
        // data set.
        mutableList.add(PieEntry(
            combinedValue,
            context.getString(R.string.others)
        ))

        return mutableList
    }

    private fun logoFor(identifier: String): Drawable {
        // A null icon from the datasource falls back to the launch logo.
        return appIconDatasource.requestIconFor(identifier)
            ?: defaultLogo()
    }

    private fun defaultLogo(): Drawable {
        return context.resources.getDrawable(R.drawable.launch_small)
    }

    fun didSelect(e: Entry?) {
        if (e is PieEntry) {
            // The label is the short app id, or the "Others" text for the grouped slice. An entry
            // that is not a PieEntry leaves the logo unchanged.
            val appShortId = e.label
            selectedLogo = logoFor(appShortId)
        }
    }

    fun didResetSelection() {
        selectedLogo = defaultLogo()
    }
}
