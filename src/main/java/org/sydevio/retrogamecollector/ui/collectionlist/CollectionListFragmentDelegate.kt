/*
 * Callbacks through which a collection list fragment hands menu taps and requests for overviews or
 * a single game to its host, passing the collection type, filter, games or game involved.
 */
package org.sydevio.retrogamecollector.ui.collectionlist

import org.sydevio.retrogamecollector.model.CollectionFilter
import org.sydevio.retrogamecollector.model.CollectionType
import org.sydevio.retrogamecollector.model.Game

interface CollectionListFragmentDelegate {
    fun didTapMenuSorting(collectionType: CollectionType)
    fun didTapMenuFilter(collectionType: CollectionType, filter: CollectionFilter)
    fun didTapMenuExport(collectionType: CollectionType)
    fun didRequestAuctionOverview(games: Map<String, List<Game>>?)
    fun didRequestReleaseYearOverview()
    fun didRequestGame(game: Game?)
}
