package org.sydevio.retrogamecollector.ui.components

import android.content.Context
import org.sydevio.retrogamecollector.R
import org.sydevio.retrogamecollector.datasource.CollectionStatDatasource
import org.sydevio.retrogamecollector.model.CollectorApp
import org.sydevio.retrogamecollector.model.Game
import org.sydevio.retrogamecollector.util.PGDialog

/**
 * This is a set of helper functions to do commonly required actions accessing external partys
 */

class ExternalPartyHelper {

    companion object {
        /**
         * This is a helper to allow a user to pick a suffix to add to the eBay search query,
         * or to restrict the search to sold listings
         */
        fun eBayCustomSearchDialog(
            context: Context,
            game: Game,
            collectorApp: CollectorApp,
            action: (option: Action) -> Unit
        ): PGDialog {
            val extraProperties =
                CollectionStatDatasource(collectorApp, game, context, " ${context.getString(R.string.only)}")
                    .properties()
            // The picked option is matched against this localized label by string equality, so any
            // option whose text equals it counts as the sold-listings choice rather than a suffix.
            val soldListingsOnly = context.getString(R.string.soldListingsOnly)
            return PGDialog.list(
                context = context,
                title = context.getString(R.string.customSearch),
                message = context.getString(R.string.customSearchInstruction),
                entries = extraProperties,
                selectAction = { selectedOption ->
                    if (selectedOption == soldListingsOnly) {
                        action(Action(
                            actionType = ActionType.SoldListings,
                            searchTerm = null))
                    } else {
                        // Every option other than the sold-listings label is passed on unchanged
                        // as the suffix text.
                        action(Action(
                            actionType = ActionType.SuffixAdded,
                            searchTerm = selectedOption))
                    }
                }
            )
        }
    }

    enum class ActionType {
        SuffixAdded, SoldListings
    }

    /**
     * searchTerm is null for SoldListings and holds the selected option text for SuffixAdded.
     */
    data class Action(
        val actionType: ActionType,
        val searchTerm: String?
    )
}
