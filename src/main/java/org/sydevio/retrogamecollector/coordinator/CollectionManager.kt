/*
 * Keeps one collector app's games, game lists and graph history in memory. They are loaded from
 * DBHandler at construction, and every change to them is written back to the database.
 * Construction schedules an automatic content update, and stop() waits on closingDispatchGroup for
 * that update, or for a 2.5 s timeout, before it stops the database. collection(type) builds
 * filtered views from the in-memory games, using the user's excluded lists and the
 * required-component rules. Game edits arrive through the GameDelegate callback, which publishes
 * an RxBus event, saves the game on an IO coroutine and asks the SyncManager for a server sync.
 * Removals passed to SyncVaporizeHandler are only those with triggeredBySync false.
 */
package org.sydevio.retrogamecollector.coordinator

import android.os.Handler
import android.os.Looper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import java.util.Locale
import org.sydevio.retrogamecollector.datasource.ContentUpdateHandler
import org.sydevio.retrogamecollector.datasource.CoversDatasource
import org.sydevio.retrogamecollector.datasource.DBHandler
import org.sydevio.retrogamecollector.datasource.SyncVaporizeHandler
import org.sydevio.retrogamecollector.datasource.retrieveGameCollection
import org.sydevio.retrogamecollector.datasource.retrieveGameLists
import org.sydevio.retrogamecollector.datasource.retrieveGraphHistory
import org.sydevio.retrogamecollector.datasource.insertGraphHistory
import org.sydevio.retrogamecollector.datasource.averageValue
import org.sydevio.retrogamecollector.datasource.insertBudgetTransaction
import org.sydevio.retrogamecollector.datasource.deleteTransaction
import org.sydevio.retrogamecollector.datasource.retrieveBudgetTransactions
import org.sydevio.retrogamecollector.datasource.gameUpdate
import org.sydevio.retrogamecollector.datasource.gameUpdates
import org.sydevio.retrogamecollector.datasource.userGameValueDelete
import org.sydevio.retrogamecollector.datasource.userGameValueUpdate
import org.sydevio.retrogamecollector.datasource.gameInsertCustom
import org.sydevio.retrogamecollector.datasource.gameNewCustomId
import org.sydevio.retrogamecollector.datasource.gameDeleteCustom
import org.sydevio.retrogamecollector.datasource.updateGameInfos
import org.sydevio.retrogamecollector.datasource.updateGamesPricingAndRating
import org.sydevio.retrogamecollector.datasource.insertGameList
import org.sydevio.retrogamecollector.datasource.addGamesToList
import org.sydevio.retrogamecollector.datasource.gameListUpdate
import org.sydevio.retrogamecollector.datasource.deleteGameFromList
import org.sydevio.retrogamecollector.datasource.deleteFromDatabase
import org.sydevio.retrogamecollector.model.BudgetTransaction
import org.sydevio.retrogamecollector.model.CollectionType
import org.sydevio.retrogamecollector.model.CollectorApp
import org.sydevio.retrogamecollector.model.Game
import org.sydevio.retrogamecollector.model.GameDelegate
import org.sydevio.retrogamecollector.model.GameList
import org.sydevio.retrogamecollector.model.GameMediaType
import org.sydevio.retrogamecollector.model.GameQuantity
import org.sydevio.retrogamecollector.model.GameRawList
import org.sydevio.retrogamecollector.model.GameRegion
import org.sydevio.retrogamecollector.model.GameValue
import org.sydevio.retrogamecollector.model.GraphHistoryEntry
import org.sydevio.retrogamecollector.util.DispatchGroup
import org.sydevio.retrogamecollector.util.Utils
import org.sydevio.retrogamecollector.util.notificationevent.GameUpdateNotificationEvent
import org.sydevio.retrogamecollector.util.notificationevent.RxBus
import org.sydevio.retrogamecollector.util.notificationevent.SettingChangeNotifier
import org.sydevio.retrogamecollector.viewmodel.GamePricingViewModel

/**
 * Acts as the GameDelegate of every loaded game. The delegate is set at construction, on each
 * collection() call and when a custom game is added.
 */
class CollectionManager constructor(val collectorApp: CollectorApp, internal val database: DBHandler):
    GameDelegate {

    /**
     * Cleared by stop(). The delayed content-update callbacks check it, so an update scheduled
     * before stop() does not start afterwards.
     */
    private var active = true

    var syncManager: SyncManager = SyncManager(collectorApp)
    /**
     * When true, didUpdateGameState and didUpdateGameInfos skip their RxBus events, but the
     * database writes still happen.
     */
    var blockUIUpdate = false
    /**
     * Entered before each automatic content update and left in its completion, so stop() can wait
     * for a running update.
     */
    internal var closingDispatchGroup = DispatchGroup()

    /**
     * Cached copy of the required-component rules used by isPartOfUserCollection. collection()
     * reloads it on every call.
     */
    private var collectionValidationCache = collectionRules()

    // Read again by each collection() call, so that a changed rule shows after a collection refresh.
    private fun collectionRules() = GamePricingViewModel.ValidationPreferencesCache(
        Preferences.collectionListRequiresGame(collectorApp),
        Preferences.collectionListRequiresManual(collectorApp),
        Preferences.collectionListRequiresBox(collectorApp)
    )

    /**
     * Replaced wholesale after a forced reference-DB update and after a pricing update. The new
     * Game objects get this manager as delegate only on the next collection() call.
     */
    internal var collection: ArrayList<Game> = database.retrieveGameCollection()
    var lists: ArrayList<GameList> = database.retrieveGameLists()
    var historyEntries: List<GraphHistoryEntry> = database.retrieveGraphHistory()

    init {
        // Lists are kept sorted by name from the start, and every add or rename sorts them again.
        resortLists()

        for (game in collection) {
            game.delegate = this
        }

        val lastUsedCollectorApp = SessionManager.lastUsedCollectorApp

        // With the same app as last session, the update runs after a fixed 2000 ms. Otherwise the
        // delay is picked at random.
        if (lastUsedCollectorApp?.identifier == collectorApp.identifier) {
            // same app as in the last session: fixed short delay instead of a random one
            Handler().postDelayed({
                // stop() may have run during the delay. In that case nothing is entered into the
                // group and no update starts.
                if (!this@CollectionManager.active) return@postDelayed
                closingDispatchGroup.enter()
                fetchAndUpdateContent(false) {
                    closingDispatchGroup.leave()
                }
            }, delayBeforeAutomaticContentUpdate)
        } else {
            // we wait at least 2 sec before sending a potential content update request
            val randomTime = (delayBeforeAutomaticContentUpdate..20000).random()
            // The range is inclusive, so the delay is any whole number of milliseconds from 2000
            // to 20000, for example 7350.
            Handler().postDelayed({
                if (this@CollectionManager.active) {
                    closingDispatchGroup.enter()
                    fetchAndUpdateContent(false) {
                        closingDispatchGroup.leave()
                    }
                }
            }, randomTime.toLong())
        }
    }

    /**
     * Runs the completion exactly once. It fires on whichever comes first: the group becoming
     * empty, or a 2500 ms timeout on the main looper. Each path checks and sets didCallCompletion
     * before clearing active and stopping the database.
     */
    fun stop(function: () -> Unit) {
        var didCallCompletion = false

        closingDispatchGroup.notify {
            if (didCallCompletion) {
                return@notify
            }
            didCallCompletion = true

            // active is cleared before database.stop, so any delayed content update still pending
            // sees the manager as stopped.
            active = false
            database.stop(function)
        }

        // If notify has already called the completion synchronously, no timeout is scheduled.
        if (!didCallCompletion) {
            // Fallback so that a content update that never finishes does not hold stop() forever.
            Handler(Looper.getMainLooper()).postDelayed({
                if (didCallCompletion) {
                    return@postDelayed
                }
                didCallCompletion = true

                active = false
                database.stop(function)
            }, 2500)
        }
    }

    /**
     * Synchronized, so concurrent calls do not overlap while they reassign delegates and reload
     * the rules. Games on excluded lists are dropped from every view, even owned ones. For
     * example, if an excluded list holds ids 3 and 5, neither appears in COLLECTION. distinctBy
     * keeps the first game for a repeated mediaId. REMAINING is the exact complement of
     * COLLECTION, while WANTED depends only on statW.
     */
    @Synchronized
    fun collection(type: CollectionType): ArrayList<Game> {
        for (game in collection) {
            game.delegate = this@CollectionManager
        }

        collectionValidationCache = collectionRules()
        val excludedLists = Preferences.excludedLists(collectorApp) ?: listOf()
        // The mediaIds of all games on excluded lists, flattened into one list. A game that sits
        // on several excluded lists appears more than once, which is harmless for contains().
        val excludedListGameIds = lists.filter { excludedLists.contains(it.listId) }.flatMap { it.mediaIds }.map { it.mediaId }
        val games = collection.filter { !excludedListGameIds.contains(it.mediaId) }.distinctBy { it.mediaId }
        return when (type) {
            CollectionType.ALLGAMES -> ArrayList(games)
            CollectionType.COLLECTION -> ArrayList(games.filter { isPartOfUserCollection(it) })
            CollectionType.REMAINING -> ArrayList(games.filter { isPartOfRemainingCollection(it) })
            CollectionType.WANTED -> ArrayList(games.filter { isPartOfWantedCollection(it) })
        }
    }

    fun publishers(): List<String> {
        // Goes through the ALLGAMES view, so publishers that appear only on excluded lists are
        // left out. distinct() keeps first-seen order.
        return collection(CollectionType.ALLGAMES).map { it.publisher }.distinct()
    }

    /**
     * Searches the full collection, including games on excluded lists, and returns null when no
     * game has that id.
     */
    fun gameWith(mediaId: Int): Game? {
        return collection.firstOrNull { it.mediaId == mediaId }
    }

    // MARK: database updating

    @Synchronized
    fun fetchAndUpdateContent(force: Boolean, pricingOnly: Boolean = false, onCompletion: (Boolean) -> Unit) {
        // After the update, the first callback reloads the lists from the database. The second
        // callback hands the pricing and rating statements to updateGamesPricingAndRating, which
        // reloads the collection on a background coroutine.
        ContentUpdateHandler.fetchAndUpdateContent(database, force, pricingOnly, collectorApp, {
            this.lists = database.retrieveGameLists()
        }, onCompletion, { pgListingResponse, averageListingResponse ->
            updateGamesPricingAndRating(pgListingResponse, averageListingResponse)
        })
    }

    /**
     * The collection is reloaded only when forceUpdate is set. The lists are never reloaded here.
     * onCompletion always receives the handler's flag.
     */
    fun updateReferenceDB(forceUpdate: Boolean = false, onCompletion: (Boolean) -> Unit) {
        ContentUpdateHandler.updateReferenceDB(database, collectorApp) { didInitOrUpdateDB ->
            if (forceUpdate) {
                this.collection = database.retrieveGameCollection()
            }
            onCompletion(didInitOrUpdateDB)
        }
    }

    // MARK: data

    fun has(item: Preferences.CollectionBarFilterItem): Boolean {
        // Games is always reported as present. The other items scan the whole collection for a
        // matching media type, excluded lists included.
        return when (item) {
            Preferences.CollectionBarFilterItem.Games -> true
            Preferences.CollectionBarFilterItem.Consoles -> collection.any { it.mediaType == GameMediaType.Consoles }
            Preferences.CollectionBarFilterItem.Controllers -> collection.any { it.mediaType == GameMediaType.Controllers }
            Preferences.CollectionBarFilterItem.Accessories -> collection.any { it.mediaType == GameMediaType.Accessories }
        }
    }

    private fun isPartOfUserCollection(game: Game): Boolean {
        // Ownership is judged with the cached rules, so the result follows the preferences as of
        // the last collection() call.
        return GamePricingViewModel(game, collectorApp).owned(collectionValidationCache)
    }

    private fun isPartOfWantedCollection(game: Game): Boolean {
        return game.statW
    }

    private fun isPartOfRemainingCollection(game: Game): Boolean {
        return !isPartOfUserCollection(game)
    }

    /**
     * COLLECTION and REMAINING are mutually exclusive, and ALLGAMES is always appended last. For
     * example, a game that is owned and wanted yields [COLLECTION, WANTED, ALLGAMES].
     */
    private fun collectionsOfGame(game: Game): ArrayList<CollectionType> {
        val collections = ArrayList<CollectionType>()
        if (isPartOfUserCollection(game)) {
            collections.add(CollectionType.COLLECTION)
        }
        if (isPartOfWantedCollection(game)) {
            collections.add(CollectionType.WANTED)
        }
        if (isPartOfRemainingCollection(game)) {
            collections.add(CollectionType.REMAINING)
        }
        collections.add(CollectionType.ALLGAMES)

        return collections
    }

    fun userValueFor(game: Game): GameValue? {
        return game.userGameValue
    }

    fun addAllNotOwnedGamesToWantedList() {
        // Calls owned() without the cached rules, unlike collection(). Only games whose flag
        // actually changes are touched.
        val notOwnedGames = collection.filter { !it.statW && !GamePricingViewModel(it, collectorApp).owned() }
        for (game in notOwnedGames) {
            game.statW = true
        }
    }

    fun removeAllOwnedGamesFromWantedList() {
        val ownedGames = collection.filter { it.statW && GamePricingViewModel(it, collectorApp).owned() }
        for (game in ownedGames) {
            game.statW = false
        }
    }

    // MARK: -GameDelegate
    // MARK: game

    override fun didUpdateGameState(game: Game, updateChangedOn: Boolean) {
        // During a large sync the whole callback is skipped: no timestamp, no event, no database
        // write and no sync request.
        if (syncManager.largeSyncInProgress) {
            return
        }

        if (updateChangedOn) {
            game.updateChangedOn()
        }

        if (!this.syncManager.largeSyncInProgress && !this.blockUIUpdate) {
            val collectionNames = collectionsOfGame(game)
            RxBus.publish(GameUpdateNotificationEvent(game, collectorApp, collectionNames, false))
        }

        // The write and the sync request run on an IO coroutine after the event is published, so
        // listeners can receive the event before the row is saved.
        GlobalScope.launch(Dispatchers.IO) {
            database.gameUpdate(game)
            syncManager.requestServerSync()
        }
    }

    fun updateGames(games: List<Game>) {
        database.gameUpdates(games)
    }

    fun addGameToList(listId: Int, game: Game) {
        // An unknown listId is ignored. The in-memory list is updated first, and the database row
        // then gets the same changedOn as the new GameRawList.
        val listIndex = lists.indexOfFirst { it.listId == listId }
        if (listIndex == -1) return

        val rawList = GameRawList(lists[listIndex].listId, game.mediaId)
        lists[listIndex].mediaIds.add(rawList)

        database.addGamesToList(rawList.listId, listOf(rawList.mediaId), rawList.changedOn)
    }

    fun addGamesToList(rawGameLists: List<GameRawList>) {
        database.addGamesToList(rawGameLists)
    }

    fun removeGameFromList(listId: Int, mediaId: Int, triggeredBySync: Boolean) {
        val listIndex = lists.indexOfFirst { it.listId == listId }
        if (listIndex == -1) return

        // The database delete runs before the in-memory lookup, so the row is removed even when
        // the game is missing from the in-memory list. In that case the method returns without
        // vaporizing.
        database.deleteGameFromList(lists[listIndex].listId, mediaId)
        val rawIndex = lists[listIndex].mediaIds.indexOfFirst { it.mediaId == mediaId }
        if (rawIndex == -1) return

        lists[listIndex].mediaIds.removeAt(rawIndex)
        if (!triggeredBySync) {
            SyncVaporizeHandler.vaporize(GameRawList(lists[listIndex].listId, mediaId), collectorApp)
        }
    }

    // MARK: list

    private fun removeList(position: Int, triggeredBySync: Boolean) {
        // position must be a valid index into lists. The database row is deleted before the
        // in-memory entry is removed.
        val list = lists[position]
        list.deleteFromDatabase(database)
        lists.removeAt(position)

        if (!triggeredBySync) {
            SyncVaporizeHandler.vaporize(list, collectorApp)
        }
    }

    fun removeListById(listId: Int, triggeredBySync: Boolean) {
        val listIndex = lists.indexOfFirst { it.listId == listId }
        if (listIndex == -1) return

        if (listIndex >= 0) {
            removeList(listIndex, triggeredBySync)
        }
    }

    fun addNewGameList(name: String) {
        // The same timestamp is stored in the database and on the in-memory list. The id comes
        // from the insert.
        val changedOn = Utils.timestamp()
        val listId = database.insertGameList(null, name, null, emptyList(), changedOn)

        val newList = GameList(name, ArrayList(), listId, null, false)
        newList.changedOn = changedOn
        lists.add(newList)
        resortLists()
    }

    fun addExistingGameList(list: GameList) {
        // The list is stored as given, with its own id and mediaIds, then sorted into place.
        database.insertGameList(list)

        lists.add(list)
        resortLists()
    }

    fun updateGameListTitle(title: String, listId: Int) {
        val idx = lists.indexOfFirst { it.listId == listId }
        // Renaming also updates changedOn. The lists are sorted again because the name is the sort
        // key.
        if (idx < 0) return

        lists[idx].name = title
        lists[idx].updateChangedOn()
        database.gameListUpdate(lists[idx])

        resortLists()
    }

    fun updateGameList(list: GameList) {
        database.gameListUpdate(list)
    }

    fun gameOnList(game: Game, listId: Int): Boolean {
        val list = lists.firstOrNull { it.listId == listId }
        // Returns false both for an unknown listId and for a game not on the list.
        return list?.mediaIds?.any { it.mediaId == game.mediaId } ?: false
    }

    private fun resortLists() {
        // Sorts case-insensitively with the default locale, so "arcade" comes before "Box". sortBy
        // is stable, so lists whose names are equal keep their relative order.
        if (lists.size > 1) {
            lists.sortBy { it.name.lowercase(Locale.getDefault()) }
        }
    }

    // MARK: pricing

    fun averageValueFor(game: Game): GameValue? {
        // Reads the average value from the database on every call, with no caching here.
        return game.averageValue(database)
    }

    fun didClearUserGameValue(mediaId: Int, gameValue: GameValue?, triggeredBySync: Boolean) {
        // The stored value is always deleted. Vaporizing happens only for a local clear that had a
        // value.
        database.userGameValueDelete(mediaId)

        if (!triggeredBySync && gameValue != null) {
            SyncVaporizeHandler.vaporize(gameValue, mediaId, collectorApp)
        }
    }

    fun didUpdateUserGameValue(game: Game, updateChangedOn: Boolean = true) {
        if (updateChangedOn) {
            // The safe call means no timestamp is set when the game has no user value. The
            // database update still runs.
            game.userGameValue?.changedOn = Utils.timestamp()
        }
        database.userGameValueUpdate(game)
    }

    // MARK: transactions

    fun didAddNewTransaction(transaction: BudgetTransaction, triggeredBySync: Boolean) {
        // A local transaction gets a fresh timestamp and no explicit id. A transaction from sync
        // keeps its own timestamp and is inserted under its existing transactionId.
        if (!triggeredBySync) {
            transaction.changedOn = Utils.timestamp()
            database.insertBudgetTransaction(transaction)
        } else {
            database.insertBudgetTransaction(transaction, transaction.transactionId)
        }
    }

    fun didUpdateTransaction(newTransaction: BudgetTransaction, outdatedTransaction: BudgetTransaction, updateChangedOn: Boolean = true) {
        if (updateChangedOn) {
            newTransaction.changedOn = Utils.timestamp()
        }
        // The new transaction is written under the outdated one's id, so it takes the place of
        // that record.
        database.insertBudgetTransaction(newTransaction, outdatedTransaction.transactionId)
    }

    fun didRemoveTransaction(transaction: BudgetTransaction, triggeredBySync: Boolean) {
        // The timestamp is stamped only for a local removal, before the delete and the vaporize.
        if (!triggeredBySync) {
            transaction.changedOn = Utils.timestamp()
        }

        database.deleteTransaction(transaction.transactionId)

        if (!triggeredBySync) {
            SyncVaporizeHandler.vaporize(transaction, collectorApp)
        }
    }

    fun transactions(game: Game): ArrayList<BudgetTransaction> {
        return database.retrieveBudgetTransactions(game.mediaId)
    }

    fun allTransactions(newerThan: Long? = null): ArrayList<BudgetTransaction> {
        // A null game id asks for the transactions of all games. newerThan, when given, limits the
        // result by time.
        return database.retrieveBudgetTransactions(null, newerThan)
    }

    // MARK: game info

    fun didUpdateGameInfo(game: Game, updateTimeStamp: Boolean = true) {
        if (updateTimeStamp) {
            // With the safe call, a game with no info gets no new timestamp but is still saved.
            game.info?.changedOn = Utils.timestamp()
        }
        didUpdateGameInfos(listOf(game))
    }

    fun didUpdateGameInfos(games: List<Game>) {
        // Unlike didUpdateGameState, a large sync only suppresses the events. The database write
        // still runs, and it runs on the calling thread. The last event argument is true here and
        // false there.
        if (!this.syncManager.largeSyncInProgress && !this.blockUIUpdate) {
            for (game in games) {
                val collectionNames = collectionsOfGame(game)
                RxBus.publish(GameUpdateNotificationEvent(game, collectorApp, collectionNames, true))
            }
        }

        database.updateGameInfos(games)
    }

    // MARK: history

    fun didRegisterHistoryDetails(entry: GraphHistoryEntry, onCompletion: () -> Unit) {
        // historyEntries is not updated here. It holds only what was loaded at construction.
        database.insertGraphHistory(entry)
        database.safeThread
        onCompletion()
    }

    // MARK: -Utility
    // MARK: Database updating

    private fun updateGamesPricingAndRating(pgListingStatements: List<String>, averageListingStatements: List<String>) {
        // The database update and the reload of the collection run on an IO coroutine. The refresh
        // notification is posted to the main looper only after the collection has been replaced.
        GlobalScope.launch(Dispatchers.IO) {
            database.updateGamesPricingAndRating(pgListingStatements, averageListingStatements)

            val group = DispatchGroup()
            group.enter()
            database.safeThread
            group.leave()
            group.notify {
                this@CollectionManager.collection = database.retrieveGameCollection()

                Handler(Looper.getMainLooper()).post {
                    SettingChangeNotifier.didChange(SettingChangeNotifier.SettingChangedNotification.RequireCollectionRefresh, collectorApp)
                }
            }
        }
    }

    // MARK: -Resetting and deleting data
    // MARK: Factory reset

    fun factoryReset(onCompletion: () -> Unit) {
        // The preferences are cleared before the database is reset. In-memory collection and lists
        // are not cleared here.
        resetStatistics()

        database.factoryReset(onCompletion)
    }

    fun resetStatistics() {
        Preferences.clearDidUpdateReferenceDB(collectorApp)
        // The last sync date is reset to 0 only when a sync device id exists, because it is keyed
        // by that id.
        val deviceId = Preferences.syncDeviceId()
        if (deviceId != null) {
            Preferences.setLastSyncDate(0, collectorApp, deviceId)
        }
        Preferences.clearLastPricingSyncDate(collectorApp)
        Preferences.clearLastContentUpdateDate(collectorApp)
        Preferences.removeCollectionTotals(collectorApp)
    }

    fun delete(onCompletion: () -> Unit) {
        resetStatistics()

        database.delete(onCompletion)
    }

    fun databaseMaintenance(onCompletion: () -> Unit) {
        // The cover-download attempt counter is reset to 5 before maintenance starts.
        Preferences.setRemainingCoverDownloadAttempts(5, collectorApp)
        database.performMaintenance(onCompletion)
    }

    // MARK: custom games

    fun addCustomGame(game: Game) {
        // The database insert comes first. didUpdateGameState then publishes the event, saves the
        // game and requests a sync, without changing its changedOn.
        database.gameInsertCustom(game)
        collection.add(game)
        game.delegate = this
        didUpdateGameState(game, false)
    }

    fun addCustomGame(name: String, publisher: String, mediaType: GameMediaType): Game {
        // The id comes from the database. The new game starts with a quantity of 1 for Game in the
        // Default region.
        val mediaId = database.gameNewCustomId()
        val game = Game(name, publisher, mediaId, 0,0.0, 0.0, 0.0, 0, null, null, null,
            mediaType, "", false, false, mutableMapOf(), null,
            arrayListOf(), false, false, null)
        game.setQuantity(GameRegion.Default, GameQuantity.Item.Game, 1)
        addCustomGame(game)
        return game
    }

    fun deleteCustomGame(game: Game, triggeredBySync: Boolean) {
        // Custom covers are removed before the database row. didUpdateGameState still runs after
        // the game has left the collection, so an update event is published and the game is saved
        // again on the IO coroutine.
        CoversDatasource(game, collectorApp).removeCustomCovers()

        database.gameDeleteCustom(game)
        collection.remove(game)
        didUpdateGameState(game, false)

        if (!triggeredBySync) {
            SyncVaporizeHandler.vaporize(game, collectorApp)
        }
    }

    companion object {
        /**
         * In milliseconds. It is the fixed delay for the same app and the lower bound of the
         * random delay otherwise.
         */
        private const val delayBeforeAutomaticContentUpdate : Long = 2000
    }
}
