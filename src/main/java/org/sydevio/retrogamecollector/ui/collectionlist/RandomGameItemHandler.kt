package org.sydevio.retrogamecollector.ui.collectionlist

import org.sydevio.retrogamecollector.model.Game

/**
 * Popup action that opens a random game of the model.
 */
internal class RandomGameItemHandler(private val onRequestOpenGame: (Game) -> Unit, private val model: CollectionListViewModel) : () -> Unit {
    /**
     * randomGame is asked again on every invocation, not once at construction.
     */
    override fun invoke() { model.randomGame()?.let(onRequestOpenGame) }
}
