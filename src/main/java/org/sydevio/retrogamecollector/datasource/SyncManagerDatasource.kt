/*
 * Assembles the request payload for a server sync from the local collection, the preferences and
 * the records of deleted items. syncInput is the entry point: it needs a stored device id and
 * credentials, then gathers each section. Most sections hold only items whose changedOn is newer
 * than the last sync date recorded for that app and device. Deletion records from
 * SyncVaporizeHandler go into the same lists as the changed items. When no previous sync date
 * exists, the comparisons fall back to 0, so every item with a positive changedOn is sent.
 */
package org.sydevio.retrogamecollector.datasource

import org.sydevio.retrogamecollector.coordinator.Preferences
import org.sydevio.retrogamecollector.coordinator.SessionManager
import org.sydevio.retrogamecollector.model.BudgetTransaction
import org.sydevio.retrogamecollector.model.CollectionType
import org.sydevio.retrogamecollector.model.CollectorApp
import org.sydevio.retrogamecollector.model.Game
import org.sydevio.retrogamecollector.model.GameList
import org.sydevio.retrogamecollector.model.GameRawList
import org.sydevio.retrogamecollector.model.sync.AuthInput
import org.sydevio.retrogamecollector.model.sync.BudgetTransactionInput
import org.sydevio.retrogamecollector.model.sync.GameInfoInput
import org.sydevio.retrogamecollector.model.sync.GameInput
import org.sydevio.retrogamecollector.model.sync.GameListContentInput
import org.sydevio.retrogamecollector.model.sync.GameListInput
import org.sydevio.retrogamecollector.model.sync.GameValueInput
import org.sydevio.retrogamecollector.model.sync.SyncConfirmationInput
import org.sydevio.retrogamecollector.model.sync.SyncInput
import org.sydevio.retrogamecollector.model.sync.UserDefinitionsInput

class SyncManagerDatasource {

    companion object {
        /**
         * Lists whose names begin with this prefix are skipped by listsInput and rawListsInput, so
         * they are never synced.
         */
        private const val PGListPrefix: String = "PG "

        /**
         * Returns null when no device id is stored or authInput fails, and otherwise the container
         * built by SyncInput.newContainer. A missing last sync date leaves the confirmation
         * section null.
         */
        fun syncInput(collectorApp: CollectorApp): List<HashMap<String, Any>>? {
            val deviceId: String = Preferences.syncDeviceId() ?: return null
            val syncTime: Long? = Preferences.lastSyncDate(collectorApp, deviceId)
            val sync: SyncConfirmationInput? = if (syncTime != null) SyncConfirmationInput.fromSyncTime(syncTime) else null
            val auth: AuthInput = authInput(collectorApp) ?: return null
            return SyncInput.newContainer(auth, sync, userDefinitionsInput(collectorApp), gamesInput(collectorApp),
                    listsInput(collectorApp), rawListsInput(collectorApp), gameValuesInput(collectorApp), gameInfosInput(collectorApp), transactionsInput(collectorApp))
        }

        /**
         * All three stored credentials must be present. collectorApp is nullable, so auth can be
         * built without an app, in which case the identifier falls back to the literal "32X".
         */
        fun authInput(collectorApp: CollectorApp?): AuthInput? {
            val user: String? = Preferences.syncUser()
            val hash: String? = Preferences.syncHash()
            val deviceId: String? = Preferences.syncDeviceId()
            if (user != null && hash != null && deviceId != null) {
                return AuthInput(user, hash, deviceId, collectorApp?.identifier ?: "32X", true)
            }
            return null
        }

        /**
         * Sends the three custom category names only when they changed after the last sync. For
         * example, a change at 500 with a last sync at 400 includes them, while equal values
         * return null.
         */
        private fun userDefinitionsInput(collectorApp: CollectorApp): UserDefinitionsInput? {
            val deviceId: String = Preferences.syncDeviceId() ?: return null
            var input: UserDefinitionsInput? = null
            if ((Preferences.customCategoryChangedOn(collectorApp) ?: 0) > (Preferences.lastSyncDate(collectorApp, deviceId) ?: 0)) {
                input = UserDefinitionsInput(
                        Preferences.customCategory(0, collectorApp),
                        Preferences.customCategory(1, collectorApp),
                        Preferences.customCategory(2, collectorApp),
                        Preferences.customCategoryChangedOn(collectorApp) ?: 0
                )
            }
            return input
        }

        /**
         * Loads every game in the app's collection on each call, and lastSyncDate is read again
         * inside the filter for every game.
         */
        private fun gamesInput(collectorApp: CollectorApp): List<GameInput>? {
            val deviceId: String = Preferences.syncDeviceId() ?: return null
            val games: Iterable<Game> = SessionManager.collectionManager(collectorApp).collection(CollectionType.ALLGAMES)
            // The comparison is strict, so an item changed exactly at the last sync time is not
            // sent again.
            val changedGames: Iterable<Game> = games.filter { game -> game.changedOn > (Preferences.lastSyncDate(collectorApp, deviceId)
                    ?: 0) }
            val gameInputs: ArrayList<GameInput> = arrayListOf()
            gameInputs.addAll(GameInput.fromGames(changedGames.toList()))
            // Deletion records for games are appended after the changed games in the same list.
            SyncVaporizeHandler.vaporizedGames(collectorApp)?.let { vaporizedGames ->
                gameInputs.addAll(vaporizedGames)
            }
            return gameInputs
        }

        private fun listsInput(collectorApp: CollectorApp): List<GameListInput>? {
            val deviceId: String = Preferences.syncDeviceId() ?: return null
            // Only list metadata is filtered by changedOn here; list contents are handled
            // separately in rawListsInput.
            val lists: List<GameList> = SessionManager.collectionManager(collectorApp).lists
                    .filter { list: GameList ->
                        (!list.name.startsWith(PGListPrefix) && list.changedOn > (Preferences.lastSyncDate(collectorApp, deviceId)
                                ?: 0))
                    }
            val gameListInputs: ArrayList<GameListInput> = arrayListOf()
            // Here deletion records come before the changed lists, the reverse of the order used
            // in gamesInput.
            SyncVaporizeHandler.vaporizedLists(collectorApp)?.let { vaporizedGames ->
                gameListInputs.addAll(vaporizedGames)
            }
            GameListInput.fromLists(lists.toList())?.let { gameLists ->
                gameListInputs.addAll(gameLists)
            }
            return gameListInputs
        }

        private fun rawListsInput(collectorApp: CollectorApp): List<GameListContentInput>? {
            val deviceId: String = Preferences.syncDeviceId() ?: return null
            // Entries of every non-prefixed list are collected first and only then filtered by
            // their own changedOn, so an unchanged list can still contribute changed entries.
            val lists: List<GameList> = SessionManager.collectionManager(collectorApp).lists.
                    filter { !it.name.startsWith(PGListPrefix) }
            val rawListItems: ArrayList<GameRawList> = arrayListOf()
            lists.forEach { gameList -> rawListItems.addAll(gameList.mediaIds) }
            val filteredRawListItems: List<GameRawList> = rawListItems.filter { gameRawList -> gameRawList.changedOn > (Preferences.lastSyncDate(collectorApp, deviceId)
                    ?: 0)  }
            val gameRawLists: ArrayList<GameListContentInput> = arrayListOf()
            SyncVaporizeHandler.vaporizedGameRawLists(collectorApp)?.let { vaporizedGameRawLists ->
                gameRawLists.addAll(vaporizedGameRawLists)
            }
            gameRawLists.addAll(GameListContentInput.fromRawLists(filteredRawListItems))
            return gameRawLists
        }

        private fun gameValuesInput(collectorApp: CollectorApp): List<GameValueInput>? {
            val deviceId: String = Preferences.syncDeviceId() ?: return null
            val games: Iterable<Game> = SessionManager.collectionManager(collectorApp).collection(CollectionType.ALLGAMES)
            // Games without a user value are dropped before the date filter, and each remaining
            // value is paired with its game's mediaId.
            val valuesContainer: List<GameValueInput.GameValueContainer> = run {
                games.map { game ->
                    if (game.userGameValue != null) GameValueInput.GameValueContainer(game.userGameValue!!, game.mediaId)
                    else null
                }.filterNotNull()
            }
            val valuesContainers: List<GameValueInput.GameValueContainer> = run {
                valuesContainer.filter { gameValue -> gameValue.gameValue.changedOn > (Preferences.lastSyncDate(collectorApp, deviceId)
                        ?: 0) }
            }
            val userGameValueInputs: ArrayList<GameValueInput> = arrayListOf()
            SyncVaporizeHandler.vaporizedUserGameValues(collectorApp)?.let { vaporizedUserGameValues ->
                userGameValueInputs.addAll(vaporizedUserGameValues)
            }
            userGameValueInputs.addAll(GameValueInput.fromGameValues(valuesContainers))
            return userGameValueInputs
        }

        private fun gameInfosInput(collectorApp: CollectorApp): List<GameInfoInput>? {
            val deviceId: String = Preferences.syncDeviceId() ?: return null
            val games: Iterable<Game> = SessionManager.collectionManager(collectorApp).collection(CollectionType.ALLGAMES)
            val futureGameInfos: List<GameInfoInput.GameInfoContainer> = run {
                games.map { game ->
                    if (game.info != null) GameInfoInput.GameInfoContainer(game.info!!, game.mediaId)
                    else null
                }.filterNotNull()
            }
            val gameInfoContainers: List<GameInfoInput.GameInfoContainer> = run {
                futureGameInfos.filter { gameInfo -> gameInfo.gameInfo.changedOn > (Preferences.lastSyncDate(collectorApp, deviceId)
                        ?: 0)  }
            }
            // Unlike the other sections, this one returns null rather than an empty list when
            // nothing changed, and it adds no deletion records.
            gameInfoContainers.count().let { infoCount ->
                return if (infoCount > 0) GameInfoInput.fromGameInfos(gameInfoContainers)
                    else null
            }
        }

        private fun transactionsInput(collectorApp: CollectorApp): List<BudgetTransactionInput>? {
            val deviceId: String = Preferences.syncDeviceId() ?: return null
            // Date filtering is delegated to allTransactions, which receives the raw last sync
            // date, including null.
            val transactions: ArrayList<BudgetTransaction> = SessionManager.collectionManager(collectorApp).allTransactions(Preferences.lastSyncDate(collectorApp, deviceId))
            val transactionsArray: ArrayList<BudgetTransactionInput> = arrayListOf()
            SyncVaporizeHandler.vaporizedTransactions(collectorApp)?.let { vaporizedTransactions ->
                transactionsArray.addAll(vaporizedTransactions)
            }
            // fromTransactions returns a nullable result; when it is null, only the deletion
            // records are sent.
            BudgetTransactionInput.fromTransactions(transactions)?.let { input ->
                transactionsArray.addAll(input)
            }
            return transactionsArray
        }
    }
}
