/*
 * Builds the sort settings screen for one collection type as two sections: the criteria to sort by
 * and the direction, ascending or descending. Each row is marked selected by comparing it with the
 * values stored in Preferences. The sections are rebuilt by generateSections in init and again
 * after every selection, so they always reflect what is stored. adapter() hands the current
 * sections to a recycler adapter and registers this object as its delegate. When a row is tapped,
 * didSelect writes the choice to Preferences, rebuilds the sections, sets didChangeData and
 * invokes onChange so the host can refresh.
 */
package org.sydevio.retrogamecollector.ui.collectionlist

import android.content.Context
import android.graphics.drawable.Drawable

import com.joanzapata.iconify.IconDrawable
import com.joanzapata.iconify.fonts.MaterialIcons

import org.sydevio.retrogamecollector.R
import org.sydevio.retrogamecollector.coordinator.Preferences
import org.sydevio.retrogamecollector.coordinator.SessionManager
import org.sydevio.retrogamecollector.model.CollectionType
import org.sydevio.retrogamecollector.model.CollectorApp
import org.sydevio.retrogamecollector.model.query.MasterListTag

class CollectionSortActivityViewModel(
    val context: Context,
    val collectionType: CollectionType,
    val collectorApp: CollectorApp,
    val onChange: () -> Unit
) : CollectionSortActivityRecyclerAdapterDelegate {

    enum class CellIdentifier {
        Name,
        Value,
        Rarity,
        ReleaseDate,
        Publisher,
        PublisherAmountOfGames,
        UserScore,
        Series,
        Ascending,
        Descending;
        
        /**
         * Looks the label up through the passed context on every call, so the string resources of
         * that context decide the text.
         */
        fun text(context: Context): String = when (this) {
            Name -> context.getString(R.string.name)
            Value -> context.getString(R.string.value)
            Rarity -> context.getString(R.string.rarity)
            ReleaseDate -> context.getString(R.string.releaseDate)
            Publisher -> context.getString(R.string.publisher)
            PublisherAmountOfGames -> context.getString(R.string.publisherAmountOfGames)
            UserScore -> context.getString(R.string.userScore)
            Series -> context.getString(R.string.series)
            Ascending -> context.getString(R.string.ascending)
            Descending -> context.getString(R.string.descending)
        }
        
        /**
         * generateSections removes any row that returns false here. For example, ReleaseDate is
         * hidden whenever app.settings.noReleaseDates is true.
         */
        fun allowed(app: CollectorApp): Boolean {
            return when (this) {
                Name, Value, Rarity, Publisher, PublisherAmountOfGames, UserScore, Ascending, Descending -> true
                ReleaseDate -> !app.settings.noReleaseDates
                Series -> {
                    // Series sorting only makes sense when the collection has a series list
                    val manager = SessionManager.collectionManager(app)
                    // A null lists value falls through the elvis to false, and an empty list also
                    // gives false from any, so Series is hidden in both cases.
                    manager.lists?.any { list -> list.tag == MasterListTag.SERIES } ?: false
                }
            }
        }
    }

    /**
     * Each sort-by row compares the stored method with a different constant, so at most one of
     * them is selected. In the order section exactly one row is selected.
     */
    data class CellType(val identifier: CellIdentifier, val selected: Boolean)

    data class Section(val title: String, val cellTypes: List<CellType>)

    /**
     * Holds the adapter most recently created by adapter(), and stays null until that method is
     * first called.
     */
    private var adapter: CollectionSortActivityRecyclerAdapter? = null
    /**
     * The list is replaced as a whole after each selection and is never changed in place.
     */
    private var sections: List<Section>

    /**
     * Set to true by any selection and never cleared in this class, so the host can tell whether a
     * preference was written while the screen was open.
     */
    var didChangeData: Boolean = false

    val headerTitle: String = context.getString(R.string.sortSettings)

    val headerDescription: String = context.getString(R.string.sortSettingsDescription)

    val headerIcon: Drawable? = iconImage(MaterialIcons.md_sort)

    val headerRightButtonTitle: String = context.getString(R.string.save)

    init {
        sections = generateSections()
    }

    /**
     * The row names differ from the stored constants in two places: Rarity corresponds to Rating
     * and Value to CollectionValue. If the stored method belongs to a row that has been filtered
     * out, for example Series when there is no series list, then no visible sort-by row is
     * selected.
     */
    private fun generateSections(): List<Section> {
        return listOf<Section>(
            Section(
                title = context.getString(R.string.sortBy),
                cellTypes = listOf<CellType>(
                    CellType(
                        CellIdentifier.Name,
                        selected = Preferences.collectionSortMethod(collectionType) == Preferences.CollectionSortMethod.Name
                    ),
                    CellType(
                        CellIdentifier.Publisher,
                        selected = Preferences.collectionSortMethod(collectionType) == Preferences.CollectionSortMethod.Publisher
                    ),
                    CellType(
                        CellIdentifier.PublisherAmountOfGames,
                        selected = Preferences.collectionSortMethod(collectionType) == Preferences.CollectionSortMethod.PublisherAmountOfGames
                    ),
                    CellType(
                        CellIdentifier.Rarity,
                        selected = Preferences.collectionSortMethod(collectionType) == Preferences.CollectionSortMethod.Rating
                    ),
                    CellType(
                        CellIdentifier.ReleaseDate,
                        selected = Preferences.collectionSortMethod(collectionType) == Preferences.CollectionSortMethod.ReleaseDate
                    ),
                    CellType(
                        CellIdentifier.Series,
                        selected = Preferences.collectionSortMethod(collectionType) == Preferences.CollectionSortMethod.Series
                    ),
                    CellType(
                        CellIdentifier.UserScore,
                        selected = Preferences.collectionSortMethod(collectionType) == Preferences.CollectionSortMethod.UserScore
                    ),
                    CellType(
                        CellIdentifier.Value,
                        selected = Preferences.collectionSortMethod(collectionType) == Preferences.CollectionSortMethod.CollectionValue
                    )
                ).filter { it.identifier.allowed(collectorApp) }
            ),
            Section(
                title = context.getString(R.string.order),
                cellTypes = listOf<CellType>(
                    CellType(
                        CellIdentifier.Ascending,
                        selected = !Preferences.collectionSortDescending(collectionType)
                    ),
                    CellType(
                        CellIdentifier.Descending,
                        selected = Preferences.collectionSortDescending(collectionType)
                    )
                )
            )
        )
    }

    /**
     * Every call creates a new adapter over the sections held at that moment and overwrites the
     * stored reference. A caller that wants the rebuilt sections after a selection therefore has
     * to call this again.
     */
    fun adapter(): CollectionSortActivityRecyclerAdapter {
        val adapter = CollectionSortActivityRecyclerAdapter(this.sections)
        adapter.delegate = this
        this.adapter = adapter
        return adapter
    }

    private fun iconImage(mtIcon: MaterialIcons): Drawable {
        // Tints the icon with R.color.clouds and sizes it to the action bar.
        return IconDrawable(this.context, mtIcon).colorRes(R.color.clouds).actionBarSize()
    }

    /**
     * A sort-by row changes only the stored method, and an order row changes only the direction,
     * so a choice in one section keeps the other section's value.
     */
    override fun didSelect(row: CellIdentifier) {
        when (row) {
            CellIdentifier.Name -> Preferences.setCollectionSortMethod(collectionType, Preferences.CollectionSortMethod.Name)
            CellIdentifier.Value -> Preferences.setCollectionSortMethod(collectionType, Preferences.CollectionSortMethod.CollectionValue)
            CellIdentifier.Rarity -> Preferences.setCollectionSortMethod(collectionType, Preferences.CollectionSortMethod.Rating)
            CellIdentifier.ReleaseDate -> Preferences.setCollectionSortMethod(collectionType, Preferences.CollectionSortMethod.ReleaseDate)
            CellIdentifier.Ascending -> Preferences.setCollectionSortDescending(collectionType, false)
            CellIdentifier.Descending -> Preferences.setCollectionSortDescending(collectionType, true)
            CellIdentifier.Publisher -> Preferences.setCollectionSortMethod(collectionType, Preferences.CollectionSortMethod.Publisher)
            CellIdentifier.PublisherAmountOfGames -> Preferences.setCollectionSortMethod(collectionType, Preferences.CollectionSortMethod.PublisherAmountOfGames)
            CellIdentifier.UserScore -> Preferences.setCollectionSortMethod(collectionType, Preferences.CollectionSortMethod.UserScore)
            CellIdentifier.Series -> Preferences.setCollectionSortMethod(collectionType, Preferences.CollectionSortMethod.Series)
        }
        this.didChangeData = true
        // This runs after the preference write so that the new sections read the updated selection
        // back.
        this.sections = generateSections()
        // Called last, when both the preferences and the sections already hold the new state.
        onChange.invoke()
    }
}
