/*
 * Picks the colour resource that marks one console and resolves it to a colour int through the
 * given context. A custom collection always gets its own colour whatever brand its settings name;
 * otherwise the brand string chooses, with an exact, case-sensitive match, so "Nintendo" gives
 * alizarin while "nintendo" or an unlisted brand falls to asbestos.
 */
package org.sydevio.retrogamecollector.ui.overview

import android.content.Context
import org.sydevio.retrogamecollector.R
import org.sydevio.retrogamecollector.model.CollectorApp

/**
 * The colour that marks a console in the overview cells, the favourites bar and the global list
 * headers. Consoles of one brand share a colour; custom collections have their own.
 */
class ConsoleColorDatasource {
    companion object {
        fun colorFor(collectorApp: CollectorApp, context: Context): Int {
            // The custom check comes first, so a custom collection whose settings say "Sega" still
            // gets wisteria; "SNK" and "NEC" share dodgerBlue.
            val colorRes = if (collectorApp.customConsoleType != null) {
                R.color.wisteria
            } else when (collectorApp.settings.prefs_brand) {
                "Nintendo" -> R.color.alizarin
                "Sega" -> R.color.belizeHole
                "Sony" -> R.color.midnightBlue
                "Microsoft" -> R.color.greenSea
                "Atari" -> R.color.carrot
                "SNK", "NEC" -> R.color.dodgerBlue
                else -> R.color.asbestos
            }
            // The resource id is turned into the packed ARGB colour int here, so callers get a
            // colour, not an id.
            return context.resources.getColor(colorRes)
        }
    }
}
