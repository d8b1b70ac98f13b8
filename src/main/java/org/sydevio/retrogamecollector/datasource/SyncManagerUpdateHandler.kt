/*
 * Applies a sync response from the server to the local collection of a CollectorApp.
 * handleSyncResponse launches a coroutine on Dispatchers.IO and handles an authentication-only
 * response on its own. Otherwise it passes each non-null section of SyncOutput to its handler in a
 * fixed order: games with quantities, game info, game values, lists, raw lists, transactions, user
 * definitions, then sync info. Most handlers keep whichever record has the later changedOn, and a
 * vaporize flag turns an update into a removal. Every handler rechecks
 * SessionManager.sessionActive() and stops once the session has ended.
 */
package org.sydevio.retrogamecollector.datasource

import android.os.Handler
import android.os.Looper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.sydevio.retrogamecollector.coordinator.Preferences
import org.sydevio.retrogamecollector.coordinator.SessionManager
import org.sydevio.retrogamecollector.model.BudgetTransaction
import org.sydevio.retrogamecollector.model.CollectionType
import org.sydevio.retrogamecollector.model.CollectorApp
import org.sydevio.retrogamecollector.model.Game
import org.sydevio.retrogamecollector.model.GameInfo
import org.sydevio.retrogamecollector.model.GameList
import org.sydevio.retrogamecollector.model.GameQuantity
import org.sydevio.retrogamecollector.model.GameRawList
import org.sydevio.retrogamecollector.model.GameValue
import org.sydevio.retrogamecollector.model.removeNonDefaults
import org.sydevio.retrogamecollector.model.setQuantity
import org.sydevio.retrogamecollector.model.sync.SyncInfo
import org.sydevio.retrogamecollector.model.sync.SyncOutput
import org.sydevio.retrogamecollector.model.sync.UserDefinitions
import org.sydevio.retrogamecollector.util.LogMaster
import org.sydevio.retrogamecollector.util.notificationevent.RxBus
import org.sydevio.retrogamecollector.util.notificationevent.SyncStatusChangeNotificationEvent

/**
 * Holds no state; all work is in the companion object, and each handler reads and writes the
 * shared collection through SessionManager.collectionManager.
 */
class SyncManagerUpdateHandler {
    /**
     * handleSyncResponse publishes each constant except GameQuantity just before it processes the
     * matching section, so subscribers can show progress; quantities are applied inside the Games
     * stage.
     */
    enum class SyncStatus {
        Games,
        GameInfo,
        GameValue,
        GameQuantity,
        Lists,
        RawLists,
        Transactions,
        UserDefinitions,
        SyncInfo;
    }

    companion object {

        /**
         * The lock is held only while the coroutine is launched; the body below runs afterwards on
         * an IO thread.
         */
        @Synchronized
        fun handleSyncResponse(
            collectorApp: CollectorApp,
            syncOutput: SyncOutput,
            onCompletion: (Boolean) -> Unit) {

            GlobalScope.launch(Dispatchers.IO) {
                // With no active session the coroutine ends before doing anything, and
                // onCompletion is not called.
                if (!SessionManager.sessionActive()) {
                    return@launch
                }

                // Runs once per response, before the authentication check and before any section
                // is applied.
                SyncVaporizeHandler.clearVaporizationCache(collectorApp)

                LogMaster.log(LogMaster.LogType.Sync,"processing authentication")
                // an authentication response carries no updates to process
                if (syncOutput.authInfo != null) {
                    val authInfo = syncOutput.authInfo
                    // onCompletion gets true only here, for a failed login, and false after a full
                    // pass; a successful or unknown login result returns without any callback.
                    if (authInfo?.loginOk == false) {
                        Handler(Looper.getMainLooper()).post{onCompletion(true)}
                    }
                    return@launch
                }

                // The status event is published even when the section is null, so subscribers see
                // every stage in order.
                RxBus.publish(SyncStatusChangeNotificationEvent(SyncStatus.Games))
                LogMaster.log(LogMaster.LogType.Sync, "processing game updates")
                // Quantities are only applied when a games section is present; a missing
                // quantities list becomes empty.
                syncOutput.games?.let {
                    SyncManagerUpdateHandler.handleSyncGamesOutput(
                        it,
                        syncOutput.quantities ?: listOf(),
                        collectorApp
                    )
                }

                RxBus.publish(SyncStatusChangeNotificationEvent(SyncStatus.GameInfo))
                LogMaster.log(LogMaster.LogType.Sync, "processing game info updates")
                syncOutput.gameInfos?.let {
                    SyncManagerUpdateHandler.handleSyncGamesInfoOutput(it, collectorApp)
                }

                RxBus.publish(SyncStatusChangeNotificationEvent(SyncStatus.GameValue))
                LogMaster.log(LogMaster.LogType.Sync, "processing game values updates")
                syncOutput.gameValues?.let {
                    SyncManagerUpdateHandler.handleSyncGameValuesOutput(it, collectorApp)
                }

                RxBus.publish(SyncStatusChangeNotificationEvent(SyncStatus.Lists))
                LogMaster.log(LogMaster.LogType.Sync, "processing game lists updates")
                syncOutput.lists?.let {
                    SyncManagerUpdateHandler.handleSyncListsOutput(it, collectorApp)
                }

                RxBus.publish(SyncStatusChangeNotificationEvent(SyncStatus.RawLists))
                LogMaster.log(LogMaster.LogType.Sync, "processing game raw lists updates")
                syncOutput.rawGameLists?.let {
                    SyncManagerUpdateHandler.handleSyncRawListsOutput(it, collectorApp)
                }

                RxBus.publish(SyncStatusChangeNotificationEvent(SyncStatus.Transactions))
                LogMaster.log(LogMaster.LogType.Sync, "processing transactions updates")
                syncOutput.transactions?.let {
                    SyncManagerUpdateHandler.handleSyncTransactionsOutput(it, collectorApp)
                }

                RxBus.publish(SyncStatusChangeNotificationEvent(SyncStatus.UserDefinitions))
                LogMaster.log(LogMaster.LogType.Sync, "processing user definition updates")
                syncOutput.userDefinitions?.let {
                    SyncManagerUpdateHandler.handleSyncUserDefinitions(
                        it,
                        collectorApp
                    )
                }

                RxBus.publish(SyncStatusChangeNotificationEvent(SyncStatus.SyncInfo))
                LogMaster.log(LogMaster.LogType.Sync, "processing sync info updates")
                syncOutput.syncInfo?.let {
                    SyncManagerUpdateHandler.handleSyncInfo(it, collectorApp)
                }

                LogMaster.log(LogMaster.LogType.Sync, "finished processing updates")

                // Posting to the main looper makes the callback run on the main thread, after
                // every section above has finished.
                Handler(Looper.getMainLooper()).post{onCompletion(false)}
            }
        }

        /**
         * Matches each incoming game against ALLGAMES, skips it when the local copy is newer, and
         * merges the rest into one batch for updateGames. For example, a local changedOn of 10
         * with an incoming 9 is skipped, while an incoming 10 or 11 is applied. Vaporize only
         * deletes custom games; for other games the incoming values are merged as usual. Unmatched
         * non-custom games are ignored, and unmatched custom games are added unless vaporized.
         */
        fun handleSyncGamesOutput(
            games: List<Game>,
            quantities: List<GameQuantity>,
            collectorApp: CollectorApp) {

            val gamesToUpdate: MutableList<Game> = mutableListOf()

            for (syncGame in games) {

                if (!SessionManager.sessionActive()) {
                    return
                }

                // find returns the first game whose mediaId or name matches, so a game whose name
                // changed but whose mediaId is the same still matches.
                val g = SessionManager.collectionManager(collectorApp).collection(CollectionType.ALLGAMES).find {
                    it.mediaId == syncGame.mediaId || it.name == syncGame.name
                }

                if (g != null) {
                    if (g.changedOn > syncGame.changedOn) {
                        continue
                    }

                    if (syncGame.isCustom && syncGame.vaporize) {
                        // remove from collection
                        SessionManager.collectionManager(collectorApp).deleteCustomGame(
                            g,
                            triggeredBySync = true)
                    } else {
                        g.updateWithCollectionValuesFrom(syncGame)
                        gamesToUpdate.add(g)
                    }
                } else {
                    // new game
                    if (syncGame.isCustom) {
                        if (!syncGame.vaporize) {
                            SessionManager.collectionManager(collectorApp).addCustomGame(syncGame)
                        }
                    }
                }
            }

            // Quantities go only to games that passed the timestamp check. An early return in the
            // loop above skips this step and updateGames for the whole batch.
            applyQuantitiesTo(gamesToUpdate, quantities)

            SessionManager.collectionManager(collectorApp).updateGames(gamesToUpdate)
        }

        /**
         * For each distinct mediaId in the quantities, the matching game keeps only the incoming
         * quantities that are at least as new as the game. For example, with game changedOn 5 and
         * quantities at 4 and 6, only the one at 6 is set. Non-default quantities are cleared
         * whenever the game is found, even when no quantity matches.
         */
        private fun applyQuantitiesTo(
            gamesToUpdate: List<Game>,
            quantities: List<GameQuantity>) {

            val mediaIds = quantities.map { it.mediaId }.distinct()
            for (mediaId in mediaIds) {
                val game = gamesToUpdate.find { it.mediaId == mediaId }

                if (game != null) {
                    val matchingQuantities = mutableListOf<GameQuantity>()
                    for (quantity in quantities) {
                        if (quantity.mediaId == mediaId && game.changedOn <= quantity.changedOn) {
                            matchingQuantities.add(quantity)
                        }
                    }

                    // Clearing first means the game's quantities become exactly its defaults plus
                    // the matching incoming entries.
                    game.quantities.removeNonDefaults()

                    for (quantity in matchingQuantities) {
                        game.quantities.setQuantity(quantity.region, quantity.item, quantity.value)
                    }
                }
            }
        }

        /**
         * Replaces or clears the info of each known game when the incoming info is at least as
         * new, then reports the batch once through didUpdateGameInfos.
         */
        fun handleSyncGamesInfoOutput(
            gameInfos: List<GameInfo>,
            collectorApp: CollectorApp) {

            val gamesToUpdate: MutableList<Game> = mutableListOf()

            for (syncGameInfo in gameInfos) {

                if (!SessionManager.sessionActive()) {
                    return
                }

                val g = SessionManager.collectionManager(collectorApp).gameWith(
                    syncGameInfo.syncMediaId)

                if (g != null) {
                    // The game joins the batch before the timestamp check, so games whose newer
                    // local info is kept are still reported.
                    gamesToUpdate.add(g)

                    // A game with no info counts as changedOn 0.0, so any incoming info is
                    // applied.
                    if ((g.info?.changedOn ?: 0.0) > syncGameInfo.changedOn) {
                        continue
                    }

                    g.info = if (syncGameInfo.vaporize) {
                        null
                    } else {
                        syncGameInfo
                    }
                } else {
                    continue
                }
            }

            SessionManager.collectionManager(collectorApp).didUpdateGameInfos(gamesToUpdate)
        }

        /**
         * Applies user game values one at a time, skipping those older than the local value; a
         * game with no local value counts as 0.0.
         */
        fun handleSyncGameValuesOutput(
            gameValues: List<GameValue>,
            collectorApp: CollectorApp) {

            for (syncGameValue in gameValues) {

                if (!SessionManager.sessionActive()) {
                    return
                }

                val g = SessionManager.collectionManager(collectorApp).gameWith(
                    syncGameValue.syncMediaId)

                if (g != null) {
                    if ((g.userGameValue?.changedOn ?: 0.0) > syncGameValue.changedOn) {
                        continue
                    }

                    if (syncGameValue.vaporize) {
                        // Receives the old value before the field is cleared below; swapping these
                        // two steps would pass null instead.
                        SessionManager.collectionManager(collectorApp).didClearUserGameValue(
                            g.mediaId,
                            g.userGameValue,
                            triggeredBySync = true)
                        g.userGameValue = null
                    } else {
                        g.userGameValue = syncGameValue
                    }

                    // Runs for both the cleared and the replaced value.
                    SessionManager.collectionManager(collectorApp).didUpdateUserGameValue(
                        g,
                        updateChangedOn = false)
                }
            }
        }

        /**
         * Lists are matched by listId or by name; a matched list that is newer locally is kept, a
         * vaporized one is removed, and any other is merged and saved. An unmatched list is added
         * unless vaporized.
         */
        fun handleSyncListsOutput(
            lists: List<GameList>,
            collectorApp: CollectorApp) {

            for (list in lists) {

                if (!SessionManager.sessionActive()) {
                    return
                }

                val g = SessionManager.collectionManager(collectorApp).lists.find {
                    it.listId == list.listId || it.name == list.name
                }

                if (g != null) {
                    if (g.changedOn > list.changedOn) {
                        continue
                    }

                    if (list.vaporize) {
                        // remove from collection
                        SessionManager.collectionManager(collectorApp).removeListById(
                            list.listId,
                            triggeredBySync = true)
                    } else {
                        g.updateWithCollectionValuesFrom(list)
                        SessionManager.collectionManager(collectorApp).updateGameList(g)
                    }
                } else {
                    // new list
                    if (list.vaporize) {
                        continue
                    } else {
                        SessionManager.collectionManager(collectorApp).addExistingGameList(list)
                    }
                }
            }
        }

        /**
         * Adds or removes list entries for lists that already exist locally. Lists are processed
         * earlier in handleSyncResponse, so a list created in the same response is found here. No
         * changedOn comparison is made for raw list entries.
         */
        fun handleSyncRawListsOutput(
            rawLists: List<GameRawList>,
            collectorApp: CollectorApp) {

            val addedRawLists: MutableList<GameRawList> = mutableListOf()

            for (syncRawList in rawLists) {

                if (!SessionManager.sessionActive()) {
                    return
                }

                // Matches by listId only, unlike handleSyncListsOutput, which also matches by
                // name.
                val l = SessionManager.collectionManager(collectorApp).lists.find { it.listId == syncRawList.listId }

                if (l != null) {
                    if (syncRawList.vaporize) {
                        SessionManager.collectionManager(collectorApp).removeGameFromList(
                            l.listId,
                            syncRawList.mediaId,
                            true)
                        // Removes every entry for that mediaId from the in-memory list, not just
                        // one.
                        l.mediaIds.removeAll { it.mediaId == syncRawList.mediaId }
                    } else {
                        l.mediaIds.add(syncRawList)
                        // Additions are collected so addGamesToList gets a single batch after the
                        // loop; entries for unknown lists are dropped.
                        addedRawLists.add(syncRawList)
                    }
                } else {
                    continue
                }
            }

            SessionManager.collectionManager(collectorApp).addGamesToList(addedRawLists)
        }

        /**
         * A transaction is applied only when its game exists; games are processed earlier in the
         * same response, so a custom game added there can be found. It is then matched by
         * transactionId among that game's transactions.
         */
        fun handleSyncTransactionsOutput(
            transactions: List<BudgetTransaction>,
            collectorApp: CollectorApp) {

            for (transaction in transactions) {

                if (!SessionManager.sessionActive()) {
                    return
                }

                val g = SessionManager.collectionManager(collectorApp).gameWith(transaction.mediaId)

                if (g != null) {
                    val t = SessionManager.collectionManager(collectorApp).transactions(g).find {
                        it.transactionId == transaction.transactionId
                    }

                    if (t != null) {
                        // A local transaction that is strictly newer wins; equal timestamps let
                        // the incoming values through.
                        if (t.changedOn > transaction.changedOn) {
                            continue
                        }

                        if (transaction.vaporize) {
                            SessionManager.collectionManager(collectorApp).didRemoveTransaction(
                                transaction,
                                true)
                        } else {
                            // Values are copied into the existing local object, which is then
                            // passed as both arguments.
                            t.updateWithValuesFrom(transaction)
                            SessionManager.collectionManager(collectorApp).didUpdateTransaction(
                                t,
                                t,
                                updateChangedOn = false)
                        }
                    } else {
                        if (!transaction.vaporize) {
                            SessionManager.collectionManager(collectorApp).didAddNewTransaction(
                                transaction,
                                triggeredBySync = true)
                        }
                    }
                } else {
                    continue
                }
            }
        }

        /**
         * Applies the three custom category names unless the stored change time is newer; no
         * stored time counts as 0, so the first sync always applies.
         */
        fun handleSyncUserDefinitions(
            userDefinitions: UserDefinitions,
            collectorApp: CollectorApp) {

            if (!SessionManager.sessionActive()) {
                return
            }

            val changedOn = Preferences.customCategoryChangedOn(collectorApp) ?: 0L

            if (changedOn > userDefinitions.changedOn) {
                return
            }

            // Slots 0, 1 and 2 map to primary, secondary and tertiary; a null slot leaves the
            // stored name unchanged.
            userDefinitions.primary?.let { Preferences.setCustomCategory(it, 0, collectorApp) }
            userDefinitions.secondary?.let { Preferences.setCustomCategory(it, 1, collectorApp) }
            userDefinitions.tertiary?.let { Preferences.setCustomCategory(it, 2, collectorApp) }
        }

        fun handleSyncInfo(syncInfo: SyncInfo, collectorApp: CollectorApp) {

            if (!SessionManager.sessionActive()) {
                return
            }

            // Without a sync device id the server time is not stored as the last sync date.
            val deviceId = Preferences.syncDeviceId() ?: return
            run {
                Preferences.setLastSyncDate(syncInfo.serverTime, collectorApp, deviceId)
            }
        }
    }
}
