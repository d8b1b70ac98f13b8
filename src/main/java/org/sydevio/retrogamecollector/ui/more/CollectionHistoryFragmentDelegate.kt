/*
 * Lets a host react when the history chart is single-tapped.
 */
package org.sydevio.retrogamecollector.ui.more

interface CollectionHistoryFragmentDelegate {
    fun didTapOnGraph()
}
