/*
 * Runs the app's request classes end to end against StandInServer, which is started before each
 * test and stopped after it, and checks what each request decodes to. NetworkCaller answers on the
 * main looper, so fetch sends a request and pumps that looper through await until the success
 * callback has stored a value; an error callback fails the test at once. The tests cover reference
 * data, lookups, auctions, login, sync between devices, per-account settings, and the zip
 * downloads that DownloadManager unpacks into the app's files directory.
 */
package org.sydevio.retrogamecollector.standin

import android.database.sqlite.SQLiteDatabase
import android.os.Looper
import java.io.File
import java.util.concurrent.atomic.AtomicInteger
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.sydevio.retrogamecollector.coordinator.DownloadManager
import org.sydevio.retrogamecollector.coordinator.GlobalSessionManager
import org.sydevio.retrogamecollector.model.CollectorApp
import org.sydevio.retrogamecollector.model.CollectorApp.CustomConsoleType
import org.sydevio.retrogamecollector.model.CollectorAppType
import org.sydevio.retrogamecollector.model.GameQuantity
import org.sydevio.retrogamecollector.model.sync.AuthInput
import org.sydevio.retrogamecollector.model.sync.GameInput
import org.sydevio.retrogamecollector.model.sync.PrivacyLevel
import org.sydevio.retrogamecollector.model.sync.SyncConfirmationInput
import org.sydevio.retrogamecollector.model.sync.SyncInput
import org.sydevio.retrogamecollector.model.sync.SyncOutput
import org.sydevio.retrogamecollector.services.*
import org.sydevio.retrogamecollector.ui.scanner.BarcodeDatasource
import org.sydevio.retrogamecollector.ui.scanner.SimpleDBHandler
import org.sydevio.retrogamecollector.ui.scanner.barscannerMediaId
import org.sydevio.retrogamecollector.ui.scanner.barscannerText
import org.sydevio.retrogamecollector.viewmodel.AuctionWatchCommunicator

/** The app's own request classes (through NetworkCaller and its HTTP client) against the running stand-in server. */
@RunWith(RobolectricTestRunner::class)
class StandInEndpointsTest {
    /**
     * A getter, so each use reads the application of the test that is running, not one captured
     * when the class was built.
     */
    private val context get() = RuntimeEnvironment.getApplication()
    /**
     * The console descriptor that the reference, listing and download requests are built for.
     */
    private val nes = CollectorApp.from(CollectorAppType.NES)

    @Before fun start() { StandInServer.start() }
    @After fun stop() = StandInServer.stop()

    /** Runs the main looper (where NetworkCaller and the downloader answer) until [done] holds. */
    private fun await(done: () -> Boolean) {
        // Twenty seconds of wall-clock time; after that, check throws IllegalStateException with
        // the message, so a request that never answers fails instead of hanging.
        val end = System.currentTimeMillis() + 20_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "no answer in time" }
            // idle runs the tasks queued on the main looper, which is where the callbacks land;
            // the short sleep lets work outside the looper move on between polls.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }

    private fun <T> fetch(request: PGRequest<T>): T {
        var answered = false
        var value: T? = null
        // The answered flag ends the wait, not value, because a request may decode to null, as the
        // unknown barcode does below.
        NetworkCaller.call(request, GlobalSessionManager.httpClient, { value = it; answered = true },
            onError = { throw AssertionError("request failed: ${request.request.url}") })
        await { answered }
        @Suppress("UNCHECKED_CAST")
        return value as T
    }

    /**
     * Every test uses the same account; only the device name changes, and the sync test relies on
     * that to read one device's upload from another.
     */
    private fun auth(device: String) = AuthInput("collector@example.com", "0123456789abcdef0123456789abcdef", device, "NES", true)

    @Test
    fun queryHostConsoleData() {
        val games = fetch(PGReferenceDBRequest(nes))
        // The server's reference data for this console holds 12 games; game 1001 is found by id to
        // check that name and link decode into the right fields.
        assertEquals(12, games.size)
        assertEquals("Super Mario Bros." to "https://en.wikipedia.org/wiki/Super_Mario_Bros.", games.first { it.mediaId == 1001 }.let { it.name to it.wiki })
        assertEquals(listOf(1001, 1002, 1003), fetch(PGMasterListRequest(nes)).first { it.name == "Mario series" }.mediaIds)
        val recent = fetch(PGRecentlyAddedRequest(null))
        // With null in place of a console, the answer mixes id ranges: the first three entries
        // come from the 1000s, the 2000s and the 3000s.
        assertEquals(listOf(1012, 2012, 3012), recent.take(3).map { it.mediaId })
        // the listing text is appended to the app's INSERT ... SELECT, one row per game and region
        val db = SQLiteDatabase.create(null)
        db.execSQL("CREATE TABLE PGGameValue (mediaid, priceA, priceB, rarity, PriceSealed, region)")
        fetch(PGListingRequest(nes, PGListingRequest.Endpoint.PGListing)).forEach {
            // Each listing string must complete this statement; the leading row has mediaid 0, so
            // the count below never includes it.
            db.execSQL("INSERT INTO PGGameValue (mediaid, priceA, priceB, rarity, PriceSealed, region) SELECT 0,1,1,1,1,1 $it")
        }
        db.rawQuery("SELECT count(*), max(priceB) FROM PGGameValue WHERE mediaid = 1001", null).use {
            // Two rows for 1001, one per region, and the higher priceB of the two is 25.0.
            it.moveToFirst(); assertEquals(2 to 25.0, it.getInt(0) to it.getDouble(1))
        }
        // The average listing arrives as one string, and its values for 1001 are checked as text.
        assertTrue(fetch(PGListingRequest(nes, PGListingRequest.Endpoint.AverageListing)).single().contains("SELECT 1001,7.99,25.00,15.00,1,900.00"))
    }

    @Test
    fun queryHostLookups() {
        assertEquals(listOf("Masters of Doom"), fetch(PGBooksRequest("doom", context)).map { it.title })
        assertEquals(listOf("Tron"), fetch(PGMoviesRequest("tron", context)).map { it.title })
        assertEquals("Tetris", fetch(PGBarcodeLookupRequest("045496630300")))
        // An unknown code decodes to null instead of failing, and fetch lets that through because
        // it waits on the flag.
        assertNull(fetch(PGBarcodeLookupRequest("999999999999")))
        assertEquals("Opening a sealed copy of a classic", fetch(PGLatestRGDArticlesRequest()).first().title)
    }

    @Test
    fun auctionsAndAuctionWatch() {
        assertEquals(listOf("Super Mario Bros. NES cartridge tested"), fetch(PGAuctionsRequest("US", "Super Mario Bros. NES -3")).map { it.title })
        val watched = fetch(PGAuctionWatchRequest(listOf(AuctionWatchCommunicator.SearchTerm("Sonic Hedgehog", "GEN", 3001)), "UK", false))
        // The title comes back with its price currency, which is read from the answer and not
        // assumed from the region code.
        assertEquals(listOf("Sonic the Hedgehog MegaDrive boxed" to "GBP"), watched.map { it.title to it.currency })
    }

    @Test
    fun wikiSummary() {
        val url = "https://en.wikipedia.org/wiki/Sonic_%26_Knuckles"
        assertTrue(fetch(PGWikiSummaryRequest(url))!!.startsWith("<p><b>Sonic & Knuckles</b> is a 1994 video game"))
        // Once the system property that StandInAddress reads is cleared, rewrite returns the URL
        // unchanged.
        System.clearProperty(StandInAddress.property)
        assertEquals(url, StandInAddress.rewrite(url))
    }

    @Test
    fun loginAndSync() {
        val login = fetch(PGUserLoginRequest(auth("AND-a")))!!
        // A successful login carries a real user number, not -1.
        assertTrue(login.loginOk && login.userNr != "-1")
        assertNull(login.expiresub)
        // One game record for 1001, sent as strings; only its id and the quantity read back below
        // matter to this test.
        val game = GameInput("1001", null, null, "0", "1", "0", "0", "0", "0", "0", "0", "0", "0", "0", null, listOf(), "1700000000", "0")
        val sent = fetch(PGSyncRequest(SyncInput.newContainer(auth("AND-a"), null, null, listOf(game), null, null, null, null, null)))!!
        // The upload returns no updates to the device that sent it.
        assertFalse(sent.containsUpdates())
        // The server time of this sync is the baseline for asking what changed since.
        val since = sent.syncInfo!!.serverTime
        fun changedSince(time: Long, device: String): SyncOutput = fetch(PGSyncRequest(SyncInput.newContainer(auth(device),
            SyncConfirmationInput.fromSyncTime(time), null, null, null, null, null, null, null)))!!
        // A second device asking from the baseline receives the uploaded game with one copy.
        assertEquals(listOf(1001 to 1), changedSince(since, "AND-b").games!!.map { it.mediaId to it.quantity(GameQuantity.Item.Game) })
        // A baseline 60 later than the upload's time lies after it, so a third device sees no
        // changes.
        assertFalse(changedSince(since + 60, "AND-c").containsUpdates())
    }

    @Test
    fun settingsCollectionsAndPrivacy() {
        fetch(PGUserLoginRequest(auth("AND-a")))
        // The add request answers with the new collection's console value, which every later call
        // uses.
        val console = fetch(PGCustomCollectionAddRequest(auth("AND-a"), "Books", CustomConsoleType.Book))!!
        assertTrue(fetch(PGCustomCollectionUpdateRequest(auth("AND-a"), console, "Game books", CustomConsoleType.Book)))
        assertEquals(listOf(console to "Game books"), fetch(PGCustomCollectionsRequest(auth("AND-a")))!!.map { it.console to it.name })
        assertTrue(fetch(PGCustomCollectionRemoveRequest(auth("AND-a"), console)))
        // After the removal the list is empty, not null.
        assertEquals(0, fetch(PGCustomCollectionsRequest(auth("AND-a")))!!.size)

        // The account starts Public; the change to Hidden is then read back from the server.
        assertEquals(PrivacyLevel.Public, fetch(PGPrivacyLevelRequest(auth("AND-a"))))
        assertTrue(fetch(PGUpdatePrivacyLevelRequest(auth("AND-a"), PrivacyLevel.Hidden)))
        assertEquals(PrivacyLevel.Hidden, fetch(PGPrivacyLevelRequest(auth("AND-a"))))
    }

    @Test
    fun subscriptionValidationAnswersNotValid() {
        // The server answers not valid here, so the request decodes to false.
        assertFalse(fetch(PGSubscriptionValidationRequest("org.sydevio.retrogamecollector.subscriptionyearly", "token")))
    }

    @Test
    fun downloadsConsoleZipAndBarcodeData() {
        // The counters are bumped in callbacks and read in await's condition; AtomicInteger keeps
        // those reads consistent.
        val unzipped = AtomicInteger()
        val failed = AtomicInteger()
        // One failure handler for both downloads; it returns Unit to fit the callback type.
        val fail = { failed.incrementAndGet(); Unit }
        val nesDir = File(context.filesDir, "NES")
        DownloadManager.downloadAndUnzip(nes.media.baseResourceUrl, "NESbase.zip", nesDir.path, {}, { unzipped.incrementAndGet() }, fail)
        DownloadManager.downloadAndUnzip(BarcodeDatasource.url, BarcodeDatasource.zipName, context.filesDir.path, {}, { unzipped.incrementAndGet() }, fail)
        // Waits until both downloads have ended either way, then requires that both unzipped.
        await { unzipped.get() + failed.get() == 2 }
        assertEquals(2, unzipped.get())
        // Spot-checks that both a full-size image and a small @2x image were unpacked into the
        // console folder.
        assertTrue(File(nesDir, "1001.jpg").exists() && File(nesDir, "1012_small@2x.jpg").exists())
        // Reads the unpacked barcode database through the scanner's own handler.
        val barcodes = SimpleDBHandler(BarcodeDatasource.databaseName, true)
        // A code maps to a media id only together with a console name; the second lookup returns
        // plain text.
        assertEquals(1001, barcodes.barscannerMediaId("045496630096", "NES"))
        assertEquals("Nintendo Power Volume 1", barcodes.barscannerText("045496401107"))
    }
}
