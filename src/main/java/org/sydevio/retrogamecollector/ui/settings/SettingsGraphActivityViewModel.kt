/*
 * Links the graph-sort preference to the settings screen. ValueOption maps one-to-one onto
 * Preferences.GraphSortMethod in both directions. init turns the stored method into the
 * preselected option, and didSelect turns a chosen option back into a method and writes it.
 * Display strings and the toolbar icon are read once from the given context when the object is
 * built.
 */
package org.sydevio.retrogamecollector.ui.settings

import android.content.Context
import com.joanzapata.iconify.IconDrawable
import com.joanzapata.iconify.fonts.FontAwesomeIcons
import org.sydevio.retrogamecollector.R
import org.sydevio.retrogamecollector.coordinator.CollectorApplication
import org.sydevio.retrogamecollector.coordinator.Preferences

class SettingsGraphActivityViewModel(val context: Context) {

    enum class ValueOption {
        GameCount, CollectionValue, RemainingCount;

        /**
         * RemainingCount maps to GraphSortMethod.Remaining, the only pair whose names differ.
         */
        fun preferenceValue(): Preferences.GraphSortMethod {
            return when (this) {
                ValueOption.GameCount -> Preferences.GraphSortMethod.GameCount
                ValueOption.CollectionValue -> Preferences.GraphSortMethod.CollectionValue
                ValueOption.RemainingCount -> Preferences.GraphSortMethod.Remaining
            }
        }

        /**
         * Gives the localized label through the application context, since toString takes no
         * context argument.
         */
        override fun toString(): String {
            val context = CollectorApplication.appContext()
            return when (this) {
                ValueOption.GameCount -> context.getString(R.string.gameCount)
                ValueOption.CollectionValue -> context.getString(R.string.collectionValue)
                ValueOption.RemainingCount -> context.getString(R.string.remaining)
            }
        }
    }

    val title: String
    val titleDescription: String
    var selectedValueOption: ValueOption
    val valueOptions: List<ValueOption>
    val valueOptionTitle: String
    val titleIcon: IconDrawable

    init {
        // This when must cover every GraphSortMethod, so a new method will not compile until it is
        // mapped here and in preferenceValue.
        selectedValueOption = when(Preferences.graphSortMethod()) {
            Preferences.GraphSortMethod.GameCount -> ValueOption.GameCount
            Preferences.GraphSortMethod.CollectionValue -> ValueOption.CollectionValue
            Preferences.GraphSortMethod.Remaining -> ValueOption.RemainingCount
        }
        // This order is passed as the segmented control's options, so it sets the order of the
        // segments.
        this.valueOptions = listOf(ValueOption.GameCount, ValueOption.CollectionValue, ValueOption.RemainingCount)
        this.title = this.context.getString(R.string.graphSettings)
        this.titleDescription = this.context.getString(R.string.settingsGraphTitle)
        this.valueOptionTitle = this.context.getString(R.string.settingsGraphSegmentDescription)
        this.titleIcon = IconDrawable(this.context, FontAwesomeIcons.fa_area_chart).colorRes(R.color.clouds).actionBarSize()
    }

    /**
     * Writes the preference at once, with no confirmation step.
     */
    fun didSelect(valueOption: ValueOption) {
        Preferences.setgraphSortMethod(valueOption.preferenceValue())
    }
}
