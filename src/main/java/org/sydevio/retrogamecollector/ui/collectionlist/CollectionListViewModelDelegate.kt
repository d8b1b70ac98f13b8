/*
 * Callbacks for refresh requests, optional added, removed or updated indices, and visualisation
 * toggles.
 */
package org.sydevio.retrogamecollector.ui.collectionlist

interface CollectionListViewModelDelegate {
    fun didRequestRefresh()
    fun didUpdateCollection(addedIndex: Int?, removedIndex: Int?, updatedIndex: Int?)
    fun didToggleVisualisation()
}
