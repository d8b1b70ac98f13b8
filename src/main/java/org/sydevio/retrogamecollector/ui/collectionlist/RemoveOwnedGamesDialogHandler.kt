package org.sydevio.retrogamecollector.ui.collectionlist

import org.sydevio.retrogamecollector.R
import org.sydevio.retrogamecollector.coordinator.SessionManager

/**
 * Dialog callback that removes all owned games from the wanted list when that option is chosen.
 */
internal class RemoveOwnedGamesDialogHandler(private val model: CollectionListViewModel) : (String) -> Unit {

    /**
     * This matches on the localized label text, so the chosen option must equal
     * R.string.removeAllGamesOwned. Any other selection does nothing.
     */
    override fun invoke(selected: String) {
        if (selected == model.context.getString(R.string.removeAllGamesOwned)) {
            SessionManager.collectionManager(model.collectorApp).removeAllOwnedGamesFromWantedList()
        }
    }
}
