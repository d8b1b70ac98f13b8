/*
 * Builds the cover images for the rare and the valuable game, each from a CoversDatasource asked
 * for its first Regular-size cover without downloading. A null game leaves its image null.
 */
package org.sydevio.retrogamecollector.ui.more

import android.graphics.drawable.Drawable
import org.sydevio.retrogamecollector.datasource.CoversDatasource
import org.sydevio.retrogamecollector.datasource.FileManager
import org.sydevio.retrogamecollector.model.CollectorApp
import org.sydevio.retrogamecollector.model.Game

/**
 * Both images are computed once, when the object is built, so showing different games means
 * creating a new instance.
 */
class TopGamesFragmentViewModel(val rareGame: Game?, val valuableGame: Game?, val collectorApp: CollectorApp) {

    val rareCoverImage: Drawable? = when (rareGame) {
        null -> null
        else -> {
            val rareCoversDatasource = CoversDatasource(rareGame, collectorApp)
            rareCoversDatasource.coverNoDownloadAt(0, FileManager.Size.Regular)
        }
    }

    val valuableCoverImage: Drawable? = when (valuableGame) {
        null -> null
        else -> {
            val valuableCoversDatasource = CoversDatasource(valuableGame, collectorApp)
            valuableCoversDatasource.coverNoDownloadAt(0, FileManager.Size.Regular)
        }
    }
}
