/*
 * Callback receiving the identifier of a tapped sort-list check cell.
 */
package org.sydevio.retrogamecollector.ui.collectionlist

interface CollectionSortActivityRecyclerAdapterDelegate {
    fun didSelect(row: CollectionSortActivityViewModel.CellIdentifier)
}
