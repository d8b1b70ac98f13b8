/*
 * Builds the shelf adapter from the session's collection. It keeps only entries whose media type
 * is Game or GameOnly and sorts them from highest to lowest by the current sortMode. The row width
 * comes from the cover settings and the available width. The activity changes sortMode and calls
 * adapter again to get a re-sorted list.
 */
package org.sydevio.retrogamecollector.ui.trophyroom

import android.content.Context
import org.sydevio.retrogamecollector.R
import org.sydevio.retrogamecollector.coordinator.SessionManager
import org.sydevio.retrogamecollector.model.CollectionType
import org.sydevio.retrogamecollector.model.CollectorApp
import org.sydevio.retrogamecollector.model.GameMediaType
import org.sydevio.retrogamecollector.util.DeviceInfo
import org.sydevio.retrogamecollector.viewmodel.GamePricingViewModel

class TrophyRoomActivityViewModel(val context: Context, val collectorApp: CollectorApp) {
    var sortMode: SortMode = SortMode.Rating
    /**
     * Resolved once from resources when the view model is created.
     */
    val title: String

    init {
        title = context.getResources().getString(R.string.trophyRoom)
    }

    // Five per row only for portrait covers on wide devices
    private fun itemsPerRow(availableWidth: Int): Int =
            if (collectorApp.settings.prefs_CELLIMAGE_X >= collectorApp.settings.prefs_CELLIMAGE_Y ||
                    !DeviceInfo.isWideDevice(availableWidth)) 3 else 5

    fun adapter(availableWidth: Int): TrophyRoomActivityAdapter {
        val collectibles = SessionManager.collectionManager(collectorApp).collection(CollectionType.COLLECTION)
                .filter { listOf(GameMediaType.GameOnly, GameMediaType.Game).contains(it.mediaType) }.toMutableList()
        when (sortMode) {
            SortMode.Rating -> collectibles.sortByDescending { it.rating }
            SortMode.Value -> collectibles.sortByDescending { g -> GamePricingViewModel(g, collectorApp).ownedValue() }
            // Games without info count as score 0, and because the sort is stable, tied games keep
            // their collection order.
            SortMode.UserScore -> collectibles.sortByDescending { g -> g.info.let { info -> if (info == null) 0 else info.userScore } }
        }

        val itemsPerRow = itemsPerRow(availableWidth)

        return TrophyRoomActivityAdapter(context, collectibles, itemsPerRow, collectorApp)
    }

    enum class SortMode {
        Rating,
        Value,
        UserScore
    }
}
