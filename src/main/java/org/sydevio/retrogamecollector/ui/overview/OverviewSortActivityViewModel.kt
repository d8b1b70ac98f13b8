/*
 * Describes the overview sort choices and stores the one picked. Sort modes are listed in enum
 * declaration order, and each becomes a titled form element once, at construction. A position in
 * that list is the index that didSelect later resolves through SortMode.values(), so both sides
 * rely on the same order. The current mode is read from Preferences while the titles are built and
 * written there on selection.
 */
package org.sydevio.retrogamecollector.ui.overview

import android.content.Context
import com.joanzapata.iconify.IconDrawable
import com.joanzapata.iconify.fonts.MaterialIcons
import org.sydevio.retrogamecollector.R
import org.sydevio.retrogamecollector.coordinator.Preferences
import org.sydevio.retrogamecollector.util.EnumCompanion

class OverviewSortActivityViewModel(val context: Context) {
    sealed class FormElement(val title: String) {
        class SortMode(title: String) : FormElement(title)
    }

    /**
     * List positions follow declaration order, not rawValue. The third entry, at index 2, is
     * ReleaseYear, whose rawValue is 5.
     */
    enum class SortMode(val rawValue: Int) {
        Name(rawValue = 0),
        Brand(rawValue = 4),
        ReleaseYear(rawValue = 5),
        Value(rawValue = 1),
        GameCount(rawValue = 2),
        Completion(rawValue = 3);

        companion object : EnumCompanion<Int, SortMode>(values().associateBy { it.rawValue })

        fun title(context: Context): String {
            // This suffix is added only to the title of the mode that Preferences currently holds.
            val activeSuffix = " (${context.getString(R.string.active)})"

            return context.getString(R.string.sortBy) + " " + when (this) {
                Name -> context.getString(R.string.name).toLowerCase() + if (Preferences.overviewSortingMode() != Name) "" else activeSuffix
                Value -> context.getString(R.string.value).toLowerCase() + if (Preferences.overviewSortingMode() != Value) "" else activeSuffix
                GameCount -> context.getString(R.string.gameCount).toLowerCase() + if (Preferences.overviewSortingMode() != GameCount) "" else activeSuffix
                Completion -> context.getString(R.string.completionPercentage).toLowerCase() + if (Preferences.overviewSortingMode() != Completion) "" else activeSuffix
                Brand -> context.getString(R.string.brand).toLowerCase()
                ReleaseYear -> context.getString(R.string.releaseYear).toLowerCase()
            }
        }
    }

    //MARK: Properties
    val headerTitle: String = this.context.getString(R.string.sorting)
    val headerDescription: String = this.context.getString(R.string.overviewSortingDescription)
    val headerIcon: IconDrawable = IconDrawable(this.context, MaterialIcons.md_sort).colorRes(R.color.clouds).actionBarSize()

    val formElements: List<FormElement> = SortMode.values().map { sortMode ->
        FormElement.SortMode(title = sortMode.title(context = this.context))
    }

    //MARK: Internal
    fun didSelect(index: Int) {
        // An index outside 0 to 5 throws. Tags from the activity stay in range because both lists
        // are built from the same six values.
        val sortMode = SortMode.values()[index]

        Preferences.setOverviewSortingMode(sortMode)
    }
}
