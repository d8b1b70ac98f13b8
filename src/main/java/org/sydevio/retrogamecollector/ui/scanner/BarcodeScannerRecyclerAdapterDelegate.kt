/*
 * Lets the scanner list request game detail or a barcode's removal.
 */
package org.sydevio.retrogamecollector.ui.scanner

import org.sydevio.retrogamecollector.model.Game

interface BarcodeScannerRecyclerAdapterDelegate {
    fun didRequestGameDetail(game: Game)

    fun didRequestDeletion(barcode: String)
}
