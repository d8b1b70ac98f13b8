/*
 * Builds the cells of a collection filter bar: a text label followed by one toggle button per item
 * kind. Games is always included, while Consoles, Controllers and Accessories appear only when
 * their has-flag is true. Each button's starting state is read from Preferences for the given
 * collection type. buttonConfig wraps a cell into a PGToggleButton.Config whose toggle updates the
 * cell, saves the state back to Preferences and calls onToggle. itemsWhichAre reads the current
 * states to produce media types for filtering. The items list is built once in init, so indexes
 * passed to buttonConfig follow its order.
 */
package unnamed

import android.content.Context
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable

import androidx.core.content.res.ResourcesCompat

import com.joanzapata.iconify.IconDrawable
import com.joanzapata.iconify.fonts.FontAwesomeIcons

import org.sydevio.retrogamecollector.R
import org.sydevio.retrogamecollector.coordinator.Preferences
import org.sydevio.retrogamecollector.model.CollectionType
import org.sydevio.retrogamecollector.model.GameMediaType
import org.sydevio.retrogamecollector.ui.components.PGToggleButton
import org.sydevio.retrogamecollector.util.EnumCompanion

class CollectionListFilterBarViewModel(
    val context: Context,
    val collectionType: CollectionType,
    private val hasConsoles: Boolean,
    private val hasControllers: Boolean,
    private val hasAccessories: Boolean,
    private val onToggle: () -> Unit
) {
    /**
     * active is mutable so a toggle can update the cell in place; buttonIdentifier stays null only
     * for the text label cell.
     */
    data class CellItem(
        val cellType: CellType,
        val buttonIdentifier: Preferences.CollectionBarFilterItem?,
        val title: String,
        var active: Boolean = false
    )

    enum class CellType(val rawValue: Int) {
        Text(0),
        Button(1);

        companion object : EnumCompanion<Int, CellType>(values().associateBy(CellType::rawValue))
    }

    /**
     * Index 0 holds the label cell, and the buttons follow from index 1.
     */
    var items: List<CellItem>

    init {
        val staticItems = mutableListOf<CellItem>()

        staticItems.add(
            CellItem(
                cellType = CellType.Text,
                buttonIdentifier = null,
                title = context.getString(R.string.filter) + ":")
        )

        var dynamicItems = mutableListOf<Preferences.CollectionBarFilterItem>().apply {
            listOf(
                Preferences.CollectionBarFilterItem.Games,
                Preferences.CollectionBarFilterItem.Consoles,
                Preferences.CollectionBarFilterItem.Controllers,
                Preferences.CollectionBarFilterItem.Accessories
            ).forEach {
                // Games passes unconditionally. For example, with only hasControllers true, the
                // buttons are Games then Controllers.
                val byDataPresence = when (it) {
                    Preferences.CollectionBarFilterItem.Games -> true
                    Preferences.CollectionBarFilterItem.Consoles -> hasConsoles
                    Preferences.CollectionBarFilterItem.Controllers -> hasControllers
                    Preferences.CollectionBarFilterItem.Accessories -> hasAccessories
                }

                if (byDataPresence) {
                    add(it)
                }
            }
        }.map {
            CellItem(
                buttonIdentifier = it,
                title = it.title(),
                cellType = CellType.Button,
                active = Preferences.collectionListFilterBarStatus(collectionType, it)
            )
        }

        // The label comes first, then the buttons in the fixed order Games, Consoles, Controllers,
        // Accessories, minus any kinds that were filtered out.
        items = staticItems + dynamicItems
    }

    fun Preferences.CollectionBarFilterItem.title(): String {
        return when (this) {
            Preferences.CollectionBarFilterItem.Games -> context.getString(R.string.games)
            Preferences.CollectionBarFilterItem.Consoles -> context.getString(R.string.consoles)
            Preferences.CollectionBarFilterItem.Controllers -> context.getString(R.string.controllers)
            Preferences.CollectionBarFilterItem.Accessories -> context.getString(R.string.accessories)
        }
    }

    fun Preferences.CollectionBarFilterItem.icon(): Drawable? {
        return when (this) {
            Preferences.CollectionBarFilterItem.Games -> colorizeIcon(this@CollectionListFilterBarViewModel, ResourcesCompat.getDrawable(context.resources, R.drawable.icon_game, null))
            Preferences.CollectionBarFilterItem.Consoles -> colorizeIcon(this@CollectionListFilterBarViewModel, ResourcesCompat.getDrawable(context.resources, R.drawable.icon_console, null))
            Preferences.CollectionBarFilterItem.Controllers -> iconImage(this@CollectionListFilterBarViewModel, FontAwesomeIcons.fa_gamepad)
            Preferences.CollectionBarFilterItem.Accessories -> iconImage(this@CollectionListFilterBarViewModel, FontAwesomeIcons.fa_plug)
        }
    }

    /**
     * Tints with SRC_IN so the drawable's shape keeps its alpha but takes the clouds color. The
     * same instance is changed and returned, and a missing resource yields null.
     */
    private fun colorizeIcon(model: CollectionListFilterBarViewModel, drawable: Drawable?): Drawable? {
        return if (drawable == null) {
            null
        } else {
            @Suppress("DEPRECATION")
            drawable.setColorFilter(model.context.resources.getColor(R.color.clouds), PorterDuff.Mode.SRC_IN)

            drawable
        }
    }

    private fun iconImage(
        model: CollectionListFilterBarViewModel,
        icon: FontAwesomeIcons
    ): Drawable? {
        // Font-based icon drawn in the clouds color at action bar size.
        return IconDrawable(model.context, icon).colorRes(R.color.clouds).actionBarSize()
    }

    /**
     * index must be within items, or the list lookup throws. Asking for the label at index 0 gives
     * a config with no icon.
     */
    fun buttonConfig(index: Int): PGToggleButton.Config {
        val item = items[index]

        return PGToggleButton.Config(
            title = item.title,
            active = item.active,
            icon = item.buttonIdentifier?.icon(),
            onToggle = { state ->
                item.active = state

                item.buttonIdentifier?.let {
                    // Only button cells reach this point. Toggling the label cell changes its
                    // local flag but neither saves it nor calls onToggle.
                    Preferences.setCollectionListFilterBarStatus(collectionType, it, state)
                    onToggle()
                }
            }
        )
    }

    /**
     * The label is dropped by mapNotNull, and Games expands to two media types. For example, with
     * Games and Consoles active, itemsWhichAre(true) returns Game, GameOnly, Consoles.
     */
    fun itemsWhichAre(active: Boolean): List<GameMediaType> {
        return items
            .filter {
                it.active == active
            }
            .mapNotNull { it.buttonIdentifier }
            .flatMap {
                when (it) {
                    Preferences.CollectionBarFilterItem.Games -> listOf(GameMediaType.Game, GameMediaType.GameOnly)
                    Preferences.CollectionBarFilterItem.Consoles -> listOf(GameMediaType.Consoles)
                    Preferences.CollectionBarFilterItem.Controllers -> listOf(GameMediaType.Controllers)
                    Preferences.CollectionBarFilterItem.Accessories -> listOf(GameMediaType.Accessories)
                }
            }
    }

    companion object {
        /**
         * True when any non-game kind has data. With all three flags false, the bar would hold
         * only the label and the Games button.
         */
        fun needsFilterBar(hasConsoles: Boolean, hasControllers: Boolean, hasAccessories: Boolean): Boolean {
            return hasConsoles || hasControllers || hasAccessories
        }
    }
}
