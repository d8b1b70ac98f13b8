/*
 * Receives taps on the top-games buttons; the game passed may be null.
 */
package org.sydevio.retrogamecollector.ui.more

import org.sydevio.retrogamecollector.model.Game

interface TopGamesFragmentDelegate {
    fun didTapMostRare(game: Game?)
    fun didTapMostValuable(game: Game?)
}
