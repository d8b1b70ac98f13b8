/*
 * Runs the app's core jobs end to end against real SQLite files in a Robolectric application. The
 * jobs covered are game edits written to disk, the reference import from StandInServer, sync out
 * and in, CSV export, backup and restore, and auction watch. SessionManager hands out one
 * collection manager per console, and the tests read its results both from memory and from the
 * database file. Writes happen on background threads, so each test waits on the file with waitFor
 * and count before asserting. tearDown ends the session after every test so no manager or file
 * handle carries over.
 */
package org.sydevio.retrogamecollector.core

import android.app.Activity
import android.app.NotificationManager
import android.database.sqlite.SQLiteDatabase
import android.os.Looper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.sydevio.retrogamecollector.AppStart
import org.sydevio.retrogamecollector.coordinator.ActivityLauncher
import org.sydevio.retrogamecollector.coordinator.GlobalSessionManager
import org.sydevio.retrogamecollector.coordinator.Preferences
import org.sydevio.retrogamecollector.coordinator.SessionManager
import org.sydevio.retrogamecollector.datasource.BackupManager
import org.sydevio.retrogamecollector.datasource.CSVGameExportHandler
import org.sydevio.retrogamecollector.datasource.CSVTransactionsExportHandler
import org.sydevio.retrogamecollector.datasource.CollectorAppDatasource
import org.sydevio.retrogamecollector.datasource.SyncManagerDatasource
import org.sydevio.retrogamecollector.datasource.SyncManagerUpdateHandler
import org.sydevio.retrogamecollector.model.BudgetTransaction
import org.sydevio.retrogamecollector.model.CollectionType
import org.sydevio.retrogamecollector.model.CollectorApp
import org.sydevio.retrogamecollector.model.CollectorAppType
import org.sydevio.retrogamecollector.model.GameQuantity
import org.sydevio.retrogamecollector.model.GameRegion
import org.sydevio.retrogamecollector.model.sync.GameInput
import org.sydevio.retrogamecollector.model.sync.GameListContentInput
import org.sydevio.retrogamecollector.model.sync.SyncOutput
import org.sydevio.retrogamecollector.standin.StandInServer
import org.sydevio.retrogamecollector.ui.components.flutter.FlutterStandaloneActivity
import org.sydevio.retrogamecollector.util.Verification
import org.sydevio.retrogamecollector.viewmodel.AuctionWatchCommunicator
import java.io.File

/**
 * The jobs of the core layers, run as the program joins them: SessionManager -> CollectionManager -> DBHandler,
 * ContentUpdateHandler and AuctionWatchCommunicator against the stand-in server, sync, export and backup.
 */
@RunWith(RobolectricTestRunner::class)
class CoreJobsTest {
    /**
     * JUnit makes a new instance per test, so each test gets its own application and NES console.
     */
    private val app = RuntimeEnvironment.getApplication()
    private val nes = CollectorApp.from(CollectorAppType.NES)

    @After
    fun tearDown() {
        // The argument true is passed on every teardown; StandInServer is stopped even in tests
        // that never started it.
        SessionManager.endCollectorAppSession(true)
        StandInServer.stop()
    }

    /** Waits until the condition holds; work posted to the main thread runs while waiting (only what is due now). */
    private fun waitFor(condition: () -> Boolean) {
        // Up to 200 polls about 50 ms apart, roughly 10 s, before the test fails with "timed out".
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(50)
        }
        throw AssertionError("timed out")
    }

    /** Rows the query finds in an app database, read on a connection of its own (-1 while the file is busy). */
    private fun count(sql: String, db: String = "nesdb.sqlite"): Int = runCatching {
        // A separate read-only connection sees only what has reached the file, which shows whether
        // the background write is done.
        SQLiteDatabase.openDatabase(app.getDatabasePath(db).path, null, SQLiteDatabase.OPEN_READONLY)
            .use { it.rawQuery(sql, null).use { c -> c.count } }
    }.getOrDefault(-1)

    /** Drops the console's manager and builds a fresh one, which reads the database anew. */
    private fun reload(app: CollectorApp) {
        // markAsNeedingRefresh followed by clearCollectionManagersNeedingRefresh discards the
        // cached manager for this console.
        SessionManager.markAsNeedingRefresh(app)
        var done = false
        SessionManager.clearCollectionManagersNeedingRefresh { done = true }
        // Requires the callback to have run before clearCollectionManagersNeedingRefresh returns.
        assertTrue(done)
    }

    @Test
    fun gameChangePersistsAndReloads() {
        val games = SessionManager.collectionManager(nes).collection(CollectionType.ALLGAMES)
        assertEquals(6, games.size) // the console's database is made from its asset
        val game = games.first { it.mediaId == 2 }
        // Two quantities in different regions for game 2; after reload both must read back.
        game.setQuantity(GameRegion.Default, GameQuantity.Item.Game, 2)
        game.setQuantity(GameRegion.PAL, GameQuantity.Item.Box, 1)
        game.statW = true // notifies the manager, which writes the game on an IO thread
        // Waits until exactly one row for game 2 is in the file, so the reload below reads the
        // written state.
        waitFor { count("SELECT * FROM quantities WHERE mediaid = 2") == 1 }

        reload(nes)
        val reloaded = SessionManager.collectionManager(nes).gameWith(2)!!
        assertTrue(reloaded.statW)
        assertEquals(2, reloaded.quantity(GameRegion.Default, GameQuantity.Item.Game))
        assertEquals(1, reloaded.quantity(GameRegion.PAL, GameQuantity.Item.Box))
        // Setting statW puts the game on the wanted list, and only game 2 was set.
        assertEquals(listOf(2), SessionManager.collectionManager(nes).collection(CollectionType.WANTED).map { it.mediaId })
    }

    @Test
    fun referenceDatabaseIsImportedIntoGames() {
        // updateReferenceDB fetches from the server, so the server must be running first.
        StandInServer.start()
        val manager = SessionManager.collectionManager(nes)
        var result: Boolean? = null
        manager.updateReferenceDB(forceUpdate = true) { result = it }
        // The callback may arrive from another thread; waitFor keeps running main-looper work
        // meanwhile.
        waitFor { result != null }

        assertEquals(true, result)
        val names = manager.collection(CollectionType.ALLGAMES).map { it.name }
        assertEquals(12, names.size) // the stand-in's NES games replace the asset's
        assertTrue("Super Mario Bros." in names && "Castle Quest" !in names)
        // The imported row keeps its wiki text and stores its release date as the number 19870822.
        assertEquals(1, count("SELECT * FROM games WHERE mediaid = 1004 AND wiki LIKE '%Zelda%' AND releaseDate = 19870822"))
    }

    @Test
    fun syncSendsChangedGamesAndAppliesTheReply() {
        // Without the user, hash and device id, syncInput would have nothing to authenticate with.
        Preferences.setSyncUser("tester@example.com") // as a login stores them
        Preferences.setSyncHash(Verification.hash("tester@example.com", "secret"))
        Preferences.setSyncDeviceId("AND-test")
        SessionManager.setupWith(nes) {}
        val manager = SessionManager.collectionManager(nes)
        // This marks game 3 changed, so it becomes the only game in the outgoing set.
        manager.gameWith(3)!!.statW = true

        val sent = SyncManagerDatasource.syncInput(nes)!!.mapNotNull { it["game"] as? GameInput }
        // mediaid and stat_W are sent as strings, so "3" and "1" are compared here.
        assertEquals(listOf("3"), sent.map { it.mediaid })
        assertEquals("1", sent[0].stat_W)
        manager.addNewGameList("Shelf")
        val shelf = manager.lists.single { it.name == "Shelf" }.listId
        manager.addGameToList(shelf, manager.gameWith(3)!!)
        manager.removeGameFromList(shelf, 3, false) // the removal goes out as a deletion of that list's entry
        val removed = SyncManagerDatasource.syncInput(nes)!!.mapNotNull { it["listgame"] as? GameListContentInput }
        // The removal must show up as exactly one entry with vaporize "1", for this list and game
        // 3.
        assertEquals(listOf("$shelf" to "3"), removed.filter { it.vaporize == "1" }.map { it.listId to it.mediaId })

        // The reply's timestamps are 10 s ahead of the local clock.
        val now = System.currentTimeMillis() / 1000 + 10
        // The test expects STAT_B = 1 to read back as one Default box, and region 1, item 1, value
        // 2 as two PAL game copies.
        val reply = """[{"game":[{"mediaid":"4","mediaType":"0","STAT_C":"1","STAT_B":"1","STAT_W":"0","changedon":$now,"vaporizeInt":"0"}]},
            {"quantity":[{"mediaid":4,"region":1,"item":1,"value":2,"changedon":$now}]},{"userdefinitions":[]},{"syncinfo":{"lastsync":0,"servertime":$now}}]"""
        var done = false
        // The handler may finish off the main thread; waitFor lets posted work run until done is
        // set.
        SyncManagerUpdateHandler.handleSyncResponse(nes, SyncOutput.fromJson(reply)!!) { done = true }
        waitFor { done }

        val game = manager.gameWith(4)!!
        assertEquals(1, game.quantity(GameRegion.Default, GameQuantity.Item.Box))
        assertEquals(2, game.quantity(GameRegion.PAL, GameQuantity.Item.Game))
        assertEquals(1, count("SELECT * FROM games WHERE mediaid = 4 AND stat_C = 1 AND stat_B = 1"))
        // The stored sync date must equal the reply's servertime for this console and device id.
        assertEquals(now, Preferences.lastSyncDate(nes, "AND-test"))
    }

    @Test
    fun csvExportsHoldTheRows() {
        val manager = SessionManager.collectionManager(nes)
        val game = manager.gameWith(1)!!
        game.setQuantity(GameRegion.Default, GameQuantity.Item.Game, 2)
        val games = File(app.cacheDir, "export.csv")
        CSVGameExportHandler.exportToCSV(app, games, false, listOf(CSVGameExportHandler.GameApp(game, nes)))
        // The split on commas works only because no cell here contains a comma.
        val gameRows = games.readLines().map { it.split(",").map { cell -> cell.trim('"') } }
        assertEquals(listOf("Console", "Name", "Status", "Copies", "Note", "Info", "Price (USD)"), gameRows[0])
        // Columns 0, 1 and 3 to 5 are compared (Console, Name, Copies, Note, Info); the Status
        // column is skipped.
        assertEquals(listOf("NES", "Castle Quest", "2", "", ""), gameRows[1].take(2) + gameRows[1].subList(3, 6))

        val currency = GlobalSessionManager.currencyManager.defaultCurrency()
        // The transaction uses the default currency, whose name must appear in the exported row.
        manager.didAddNewTransaction(BudgetTransaction(0, 1, 1700000000, 12.5, "flea market", 1, currency), false)
        val transactions = File(app.cacheDir, "transactions.csv")
        CSVTransactionsExportHandler.exportToCSV(transactions, manager.allTransactions(), nes)
        val rows = transactions.readLines()
        // Every header cell is wrapped in double quotes.
        assertEquals("\"Name\",\"Date\",\"Value\",\"Currency\",\"Copies\",\"Comment\"", rows[0])
        // The full row is used as the failure message, so a mismatch shows what was written.
        assertTrue(rows[1], rows[1].startsWith("\"Castle Quest\",") && rows[1].endsWith(",\"1\",\"flea market\"") && "\"12.5\"" in rows[1] && ",\"${currency.name}\"," in rows[1])
    }

    @Test
    fun backupZipRestoresIntoTheDatabases() {
        val manager = SessionManager.collectionManager(nes)
        manager.gameWith(5)!!.statW = true
        // The wanted flag must be on disk before the backup, or the archive would not hold it.
        waitFor { count("SELECT * FROM games WHERE mediaid = 5 AND wanted = 1") == 1 }
        val activity = Robolectric.buildActivity(Activity::class.java).create().get()
        BackupManager.backup(activity, CollectorAppDatasource.allApps)
        val zip = File(activity.cacheDir, "backup.rgc")
        // The backup must have written backup.rgc into the activity's cache folder.
        assertTrue(zip.exists())

        manager.gameWith(5)!!.statW = false // a change after the backup, undone by the restore
        waitFor { count("SELECT * FROM games WHERE mediaid = 5 AND wanted = 0") == 1 }
        BackupManager.restore(activity, zip.path, CollectorAppDatasource.allApps)
        SessionManager.endCollectorAppSession(true) // the databases are read anew, as at the next start

        // A fresh manager must read the restored value, true, back from disk.
        assertTrue(SessionManager.collectionManager(nes).gameWith(5)!!.statW)
    }

    @Test
    fun auctionWatchStoresSearchTermsAndSchedulesTheWorker() {
        // This also starts StandInServer, which the registration below talks to.
        AppStart.launch() // the stand-in server and the manifest's providers (WorkManager) as at the app's start
        val game = SessionManager.collectionManager(nes).gameWith(1)!!
        var registered: Boolean? = null
        // The callback reports whether the game's search terms were registered.
        AuctionWatchCommunicator.update(game, nes, true) { registered = it }
        waitFor { registered != null }
        assertEquals(true, registered)
        assertTrue(AuctionWatchCommunicator.isGameRegistered(game, nes))
        assertTrue(AuctionWatchCommunicator.hasSearchTerms())

        Preferences.setAuctionWatchNotification(Preferences.AuctionWatchNotification.Daily)
        AuctionWatchCommunicator.scheduleBackgroundNotifications(app)
        // The Daily setting must lead to scheduled background work for the app.
        assertTrue(AuctionWatchCommunicator.hasScheduledBackgroundNotifications(app))

        // the notification the worker posts opens the auction watch through ActivityLauncher
        AuctionWatchCommunicator.postNotification(app, 2, 100)
        // single() requires exactly one posted notification.
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        // The notification's saved intent is replayed as the activity it targets.
        val launcher = Robolectric.buildActivity(ActivityLauncher::class.java, shadowOf(notification.contentIntent).savedIntent).setup().get()
        // ActivityLauncher must forward straight to FlutterStandaloneActivity.
        assertEquals(FlutterStandaloneActivity::class.java.name, shadowOf(launcher).nextStartedActivity.component!!.className)
    }
}
