/*
 * Computes per-category collection summaries and records a snapshot of collection totals.
 * collectionInfo builds one CollectionInfo for every ValueInfoType: Wanted is drawn from the
 * wanted list and every other type from the owned collection. updateTotals takes that map, counts
 * game-type items, saves the latest totals in Preferences and passes a GraphHistoryEntry to the
 * collection manager together with the completion callback. The two-argument updateTotals runs
 * both steps in order. If no collection manager exists, collectionInfo returns null and
 * updateTotals only calls onCompletion.
 */
package org.sydevio.retrogamecollector.ui.more

import org.sydevio.retrogamecollector.coordinator.Preferences
import org.sydevio.retrogamecollector.coordinator.SessionManager
import org.sydevio.retrogamecollector.model.CollectionType
import org.sydevio.retrogamecollector.model.CollectorApp
import org.sydevio.retrogamecollector.model.GraphHistoryEntry
import org.sydevio.retrogamecollector.ui.more.MoreFragmentViewModel.ValueInfoType
import org.sydevio.retrogamecollector.viewmodel.CollectionInfoViewModel
import org.sydevio.retrogamecollector.viewmodel.CollectionInfoViewModel.CollectionInfo
import java.util.Date

class CollectionValueCalculator {
    companion object {
        @Synchronized
        fun collectionInfo(collectorApp: CollectorApp): Map<ValueInfoType, CollectionInfo>? {
            val results = mutableMapOf<ValueInfoType, CollectionInfo>()
            results.clear()
            // Without an existing manager the caller gets null rather than a partially filled map.
            val collectionManager = SessionManager.collectionManagerNoCreate(collectorApp) ?: return null;
            for (type in ValueInfoType.values()) {
                results[type] =
                        if (type == ValueInfoType.Wanted) {
                            CollectionInfoViewModel.collectionInfoFrom(
                                collectionManager.collection(CollectionType.WANTED),
                                    type.mediaTypes(), collectorApp, true
                            )
                        } else {
                            CollectionInfoViewModel.collectionInfoFrom(
                                collectionManager.collection(CollectionType.COLLECTION),
                                    type.mediaTypes(), collectorApp
                            )
                        }
            }

            return results
        }

        @Synchronized
        fun updateTotals(
            collectionInfo: Map<ValueInfoType, CollectionInfo>,
            collectorApp: CollectorApp,
            onCompletion: () -> Unit
        ) {
            val collectionManager =
                SessionManager.collectionManagerNoCreate(collectorApp)
            // The callback still fires here, so a caller waiting on it is not left hanging when
            // there is no manager.
            if (collectionManager == null) {
                onCompletion()
                return
            }

            // Only items whose isGameMediatype is true are counted, in both the full catalogue and
            // the owned collection.
            val totalGames = collectionManager.collection(CollectionType.ALLGAMES).filter { it.isGameMediatype() }
            val totalGameCount = totalGames.size

            val ownedGames = collectionManager.collection(CollectionType.COLLECTION).filter { it.isGameMediatype() }
            val ownedGameCount = ownedGames.size

            // Snapshot fields: current time in epoch seconds, owned count, the All value truncated
            // to Int (0 if missing), and remaining = total minus owned; for example, 120 total
            // with 45 owned gives 75.
            val historyDetail = GraphHistoryEntry(
                Date().time / 1000,
                ownedGameCount,
                collectionInfo[ValueInfoType.All]?.collectionValue?.toInt() ?: 0,
                totalGameCount - ownedGameCount
            )
            // Preferences are written before the entry is registered, so they are updated even if
            // registration never finishes.
            Preferences.setLastTotalGameCount(totalGameCount, collectorApp)
            Preferences.setLastOwnedGameCount(ownedGameCount, collectorApp)
            Preferences.setLastTotalCollectionValue(
                collectionInfo[ValueInfoType.All]?.collectionValue ?: 0.0,
                collectorApp
            )
            // Whether and when onCompletion runs from here is up to the collection manager.
            collectionManager.didRegisterHistoryDetails(historyDetail, onCompletion)
        }

        fun updateTotals(collectorApp: CollectorApp, onCompletion: () -> Unit) {
            val startThread = Thread.currentThread()
            SessionManager.dataRetrievalThread
            // run is inline, so this return exits updateTotals itself once onCompletion has run
            // for a null result.
            updateTotals(collectionInfo(collectorApp) ?: run {
                onCompletion(); return
            }, collectorApp) { onCompletion() }
        }
    }
}
