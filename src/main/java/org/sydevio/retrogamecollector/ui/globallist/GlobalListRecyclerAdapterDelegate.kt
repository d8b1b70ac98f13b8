/*
 * Callbacks from game rows; returning false from didUpdateRequiringRefresh makes the adapter
 * redraw the row itself.
 */
package org.sydevio.retrogamecollector.ui.globallist

import org.sydevio.retrogamecollector.model.CollectorApp
import org.sydevio.retrogamecollector.model.Game

interface GlobalListRecyclerAdapterDelegate
{
    fun didRequestGameDetail(game: Game, app: CollectorApp)
    fun didUpdateRequiringRefresh(game: Game, app: CollectorApp): Boolean
}
