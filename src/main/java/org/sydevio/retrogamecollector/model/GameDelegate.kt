/*
 * Callback for game state changes, with a flag on updating changedOn.
 */
package org.sydevio.retrogamecollector.model

interface GameDelegate {
    fun didUpdateGameState(game: Game, updateChangedOn: Boolean)
}
