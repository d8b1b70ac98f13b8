package org.sydevio.retrogamecollector.ui.collectionlist

import org.sydevio.retrogamecollector.model.Game

/**
 * Popup action that hands the model's auction list to [onFindAuctions].
 */
internal class FindAuctionsItemHandler(private val onFindAuctions: (Map<String, List<Game>>) -> Unit, private val model: CollectionListViewModel) : () -> Unit {
    /**
     * auctionList is read on every invocation, not when the handler is built.
     */
    override fun invoke() { model.auctionList()?.let(onFindAuctions) }
}
