/*
 * Builds, for one game, the ordered list of collectable parts and whether each is owned. entries
 * is filled once at construction: media, manual and box first, then up to three custom categories
 * read from preferences. properties() returns only the labels, in the same order.
 */
package org.sydevio.retrogamecollector.datasource

import android.content.Context
import org.sydevio.retrogamecollector.R
import org.sydevio.retrogamecollector.coordinator.Preferences
import org.sydevio.retrogamecollector.model.CollectorApp
import org.sydevio.retrogamecollector.model.Game
import org.sydevio.retrogamecollector.model.GameQuantity
import org.sydevio.retrogamecollector.model.mediaType

class CollectionStatDatasource(val app: CollectorApp,
                               val game: Game,
                               val context: Context,
                               nonCustomSuffix: String = "") {

    fun properties() = entries.map { it.property }

    data class Entry(val property: String, val active: Boolean, val isCustom: Boolean)

    /**
     * Built once, so later preference changes are not reflected in this instance.
     */
    val entries = mutableListOf<Entry>().apply {

        add(Entry(app.settings.mediaType(context, game) + nonCustomSuffix, game.hasGame(), false))
        add(Entry(context.getString(R.string.gameManual) + nonCustomSuffix, game.hasManual(), false))
        add(Entry(context.getString(R.string.gameBox) + nonCustomSuffix, game.hasBox(), false))

        /**
         * Slots 0, 1 and 2 are tied to U1, U2 and U3. A null slot is skipped without shifting the
         * others; for example, with only slot 1 set the list has four entries, and the fourth
         * checks U2.
         */
        val custom1 = Preferences.customCategory(0, app)
        val custom2 = Preferences.customCategory(1, app)
        val custom3 = Preferences.customCategory(2, app)

        if (custom1 != null)
            add(Entry(custom1, game.has(GameQuantity.Item.U1), true))

        if (custom2 != null)
            add(Entry(custom2, game.has(GameQuantity.Item.U2), true))

        if (custom3 != null)
            add(Entry(custom3, game.has(GameQuantity.Item.U3), true))
    }
}
