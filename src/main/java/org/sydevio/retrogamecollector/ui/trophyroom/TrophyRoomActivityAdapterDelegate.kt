/*
 * Receives the game in the shelf cell the user tapped.
 */
package org.sydevio.retrogamecollector.ui.trophyroom

import org.sydevio.retrogamecollector.model.Game

interface TrophyRoomActivityAdapterDelegate {
    fun didSelect(game: Game)
}
