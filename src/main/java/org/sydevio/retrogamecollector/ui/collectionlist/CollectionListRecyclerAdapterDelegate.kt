/*
 * Receives the game handed to the adapter's game cell callback.
 */
package org.sydevio.retrogamecollector.ui.collectionlist

import org.sydevio.retrogamecollector.model.Game

interface CollectionListRecyclerAdapterDelegate {
    fun didRequestGameDetail(game: Game)
}
