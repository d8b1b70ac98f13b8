/*
 * Drives the game detail screen end to end under Robolectric, starting from the app's launch
 * rather than from the activity alone. Each test first reaches a collection through openCollection
 * or a custom collection. It then opens the detail through ActivityCoordinator.openGameDetail, as
 * a row tap does, and build turns the started intent into a live activity. Child screens go
 * through child, which builds the next started intent, lets the test act on the screen and hands
 * the result back to the parent. Saved state is checked after closeAndReload, which reloads the
 * console's games from the database, so state held only in memory cannot pass. The fields app,
 * collection, detailController and clock are shared by the helpers and are set in that order
 * within a test.
 */
package org.sydevio.retrogamecollector.ui.gamedetail

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.willy.ratingbar.ScaleRatingBar
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.sydevio.retrogamecollector.AppStart
import org.sydevio.retrogamecollector.R
import org.sydevio.retrogamecollector.tree
import org.sydevio.retrogamecollector.coordinator.ActivityCoordinator
import org.sydevio.retrogamecollector.coordinator.SessionManager
import org.sydevio.retrogamecollector.datasource.PurchaseValidator
import org.sydevio.retrogamecollector.datasource.resourceDirectory
import org.sydevio.retrogamecollector.model.CollectionType
import org.sydevio.retrogamecollector.model.CollectorApp
import org.sydevio.retrogamecollector.model.Game
import org.sydevio.retrogamecollector.model.GameQuantity
import org.sydevio.retrogamecollector.model.GameRegion
import org.sydevio.retrogamecollector.standin.StandInServer
import org.sydevio.retrogamecollector.ui.budgettracker.GameBudgetTrackerEditActivity
import org.sydevio.retrogamecollector.ui.collectionlist.CollectorContainerActivity
import org.sydevio.retrogamecollector.ui.components.GameCoverFullScreenViewerActivity
import org.sydevio.retrogamecollector.ui.components.PopupMenu
import org.sydevio.retrogamecollector.ui.more.AddCustomGameActivity
import org.sydevio.retrogamecollector.viewmodel.AuctionWatchCommunicator
import org.sydevio.retrogamecollector.viewmodel.GameCoverFragmentViewModel
import java.io.File
import java.time.Duration

/**
 * The game detail jobs from the app's start: overview -> console installed from the stand-in -> collection ->
 * a game opened as the collection opens it -> GameDetailActivity and the screens it opens.
 */
@RunWith(RobolectricTestRunner::class)
class GameDetailJobsTest {
    /**
     * Set by openCollection, or by AppStart.customCollection in the custom-collection test; game
     * and closeAndReload read it, so neither may run before one of these.
     */
    private lateinit var app: CollectorApp
    /**
     * The collection screen that openDetail starts the detail from; openDetail reads the next
     * intent this screen started.
     */
    private lateinit var collection: Activity
    /**
     * Set only by openDetail; child checks isInitialized first because it is also called with the
     * collection as parent before any detail exists.
     */
    private lateinit var detailController: ActivityController<GameDetailActivity>
    /**
     * A getter, so it always returns the activity of the latest controller, even after a later
     * openDetail replaces the controller.
     */
    private val detail get() = detailController.get()
    /**
     * Total milliseconds passed through passTime in the current test; JUnit makes a new instance
     * for each test, so it starts again at 0.
     */
    private var clock = 0L

    /**
     * Runs after each test, including a failing one, so the session, the server and the purchase
     * state set by one test are not seen by the next.
     */
    @After
    fun tearDown() {
        SessionManager.endCollectorAppSession(true)
        StandInServer.stop()
        AppStart.forgetPurchases()
    }

    // region helpers
    /**
     * Overview, the console's data and its content (prices, games) from the stand-in as the overview's "update totals"
     * fetches them, then its collection. AMI is free; NES (the only data set with wiki entries) is claimed as the freebie.
     */
    private fun openCollection(console: String = "AMI") {
        // launch returns the overview activity, which is both the context for the totals update
        // and the parent that starts the collection.
        val overview = AppStart.launch()
        // For a console that is already free the freebie is left unclaimed.
        AppStart.app(console).let { if (!PurchaseValidator.isFree(it)) PurchaseValidator.setFreebie(it) } // the one freebie, as the overview claims it
        app = AppStart.install(console)
        var updated = false
        // The callback only sets the flag; the next line idles until the flag is set, because the
        // collection must see the prices and games this update fetched.
        SessionManager.updateAllContentAndTotals(overview, false) { updated = true }
        AppStart.idle(30) { updated }
        ActivityCoordinator.openCollector(app, overview)
        // The overview's next started activity; the cast fails if openCollector started anything
        // other than the collection screen.
        collection = AppStart.next(overview) as CollectorContainerActivity
    }

    /**
     * Looks the game up by media id in the console's loaded collection, and the !! fails the test
     * at once on a missing id. Tests call this again after closeAndReload rather than keep an
     * older reference.
     */
    private fun game(mediaId: Int): Game = SessionManager.collectionManager(app).gameWith(mediaId)!!

    /** Opens the game's detail as the collection does when a row is tapped. */
    private fun openDetail(game: Game): GameDetailActivity {
        // The next line takes the intent from the collection's shadow queue, which removes it, so
        // each openDetail sees only its own start.
        ActivityCoordinator.openGameDetail(game, app, collection)
        detailController = build(shadowOf(collection).nextStartedActivity)
        return detail
    }

    /**
     * Builds whatever activity class the intent's component names, runs it through create, start
     * and resume, makes it visible, then idles. The intent must be explicit, or the !! on its
     * component fails.
     */
    private fun <T : Activity> build(intent: Intent): ActivityController<T> {
        // T comes from the caller and is not checked here; a mismatch only shows as a
        // ClassCastException where the result is used.
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(intent.component!!.className) as Class<T>
        return Robolectric.buildActivity(cls, intent).setup().visible().also { AppStart.idle() }
    }

    /** The screen [parent] started last; [finish] is called with it, and its result goes back to [parent]. */
    private fun <T : Activity> child(parent: Activity, finish: (T) -> Unit = {}): T {
        // Prefers an intent started for a result, which is the one receiveResult has to match; a
        // plain start is the fallback.
        val intent = shadowOf(parent).nextStartedActivityForResult?.intent ?: shadowOf(parent).nextStartedActivity
        val screen = build<T>(intent).get()
        finish(screen)
        AppStart.idle()
        // Every child screen in these tests must finish within finish, so this fails the test if
        // the screen is still open.
        assertTrue(screen.isFinishing)
        // Gives the screen's result code and data back to the parent, as the system does when the
        // child returns.
        shadowOf(parent).receiveResult(intent, shadowOf(screen).resultCode, shadowOf(screen).resultIntent)
        // When the parent is the detail, it is paused and resumed as it is on a real return. With
        // the collection as parent the controller may not exist yet.
        if (::detailController.isInitialized && parent == detail) detailController.pause().resume()
        AppStart.idle()
        return screen
    }

    /** Lets the screens' own short timers (animation, auction start, text-save debounce) run; far below SafetyChecker's 5 s exit. */
    private fun passTime(ms: Long) {
        // Adds up the steps so the check below sees the test's total, not a single step.
        clock += ms
        // Keeps the test's total under 3000 ms. The checklist test, for example, passes 250 + 250
        // + 1600 = 2100 ms.
        check(clock < 3000)
        // Runs the main-looper tasks that fall due within ms and moves the main clock forward by
        // ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    }


    /**
     * Every view below this one that is a T, in the order tree() yields them.
     */
    private inline fun <reified T : View> View.all(): List<T> = tree().filterIsInstance<T>()

    /** Taps the item titled [title] of the detail's top-right menu. */
    private fun tapMenu(title: String) {
        // The menu button shows the menu as a popup window of the application, found through the
        // application's shadow.
        detail.findViewById<View>(R.id.menuButton).performClick()
        AppStart.idle()
        // single fails if the popup's content holds no ListView or more than one.
        val list = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView.all<ListView>().single()
        // Each item is a PopupMenu.PopupItem matched by title; first throws if no item has that
        // title.
        val index = (0 until list.adapter.count).first { (list.adapter.getItem(it) as PopupMenu.PopupItem).title == title }
        // The position is also passed as the row id; the click goes through the list's item-click
        // listener with a freshly built row view.
        list.performItemClick(list.adapter.getView(index, null, list), index, index.toLong())
        AppStart.idle()
    }

    /** The row at [position] of a form screen (the form library's list), laid out. */
    private fun formRow(screen: Activity, position: Int): View {
        // Idles first so the form's adapter holds its rows before layout.
        AppStart.idle()
        val list = screen.findViewById<RecyclerView>(R.id.formView)
        // RecyclerView only makes view holders for rows it has laid out, so the list gets a fixed
        // 1000 × 8000 size; a row below that height has no holder and fails on the !!.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1000, 8000)
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    /**
     * The row's editable value field; the currency test reads the same id as a plain TextView.
     */
    private fun formField(screen: Activity, position: Int) = formRow(screen, position).findViewById<EditText>(R.id.formElementValue)

    /**
     * Saving is the right button of the screen's navigation bar.
     */
    private fun saveForm(screen: Activity) = screen.findViewById<View>(R.id.navigationBarView).findViewById<View>(R.id.rightButton).performClick()

    /**
     * Reads from the detail's window by default; other roots, such as an auctions row, must be
     * passed in.
     */
    private fun text(id: Int, root: View = detail.window.decorView) = root.findViewById<TextView>(id).text.toString()

    /** The titles of the checklist's rows: items, then the suggestion footer. */
    private fun checkListRows(): List<String?> {
        // Builds each row anew from the adapter instead of reading laid-out children, so rows off
        // screen count as well. A section header is read from headerLabel and an item from
        // itemTextView, and a row with neither gives null.
        AppStart.idle()
        val list = detail.findViewById<ListView>(R.id.listView)
        return (0 until list.adapter.count).map { i ->
            list.adapter.getView(i, null, list).let { it.findViewById<TextView>(R.id.headerLabel) ?: it.findViewById<TextView?>(R.id.itemTextView) }?.text?.toString()
        }
    }

    /** Taps the checklist's row titled [title] as a user taps it. */
    private fun tapCheckListRow(title: String) {
        // indexOf finds the first row with the title, so with a duplicate title the first one is
        // tapped.
        val index = checkListRows().indexOf(title)
        assertTrue("$title not in ${checkListRows()}", index >= 0)
        val list = detail.findViewById<ListView>(R.id.listView)
        // The view passed is newly built, not the row on screen; only the list's item-click
        // listener sees the tap.
        list.performItemClick(list.adapter.getView(index, null, list), index, index.toLong())
        AppStart.idle()
    }

    /** Closes the detail as the user does, lets its writes finish, then loads the console's games anew from the database. */
    private fun closeAndReload(close: Boolean = true) {
        // With close = false the detail stays alive, so the test can keep using it after the
        // reload, as the budget and custom game tests do.
        if (close) detailController.pause().stop().destroy()
        // Lets the writes the closing detail queued run before the refresh reads the database.
        AppStart.idle(2)
        // Marking the console and then clearing the marked managers reloads its games from the
        // database; the callback's flag is what the wait below checks.
        SessionManager.markAsNeedingRefresh(app)
        var done = false
        SessionManager.clearCollectionManagersNeedingRefresh { done = true }
        AppStart.idle(10) { done }
    }
    // endregion

    @Test
    fun detailShowsAndKeepsStateChecklistListsAndDetails() {
        openCollection("NES")
        openDetail(game(1004))
        assertEquals("The Legend of Zelda", text(R.id.headerLabel))
        // The wiki description arrives after the screen shows, so the wait ends as soon as its
        // label turns visible.
        AppStart.idle(10) { detail.findViewById<View>(R.id.wikiDescriptionLabel).visibility == View.VISIBLE }
        assertTrue(text(R.id.wikiDescriptionLabel), text(R.id.wikiDescriptionLabel).startsWith("The Legend of Zelda is a 1987 video game"))

        // Turns wanted on, which is checked as statW after the reload.
        detail.findViewById<SwitchCompat>(R.id.wantedSwitch).performClick()
        // The collection state button opens the checklist; choosing Cartridge shows on the button
        // and is saved as one game item in the default region.
        detail.findViewById<View>(R.id.collectionStateButton).performClick()
        tapCheckListRow("Cartridge")
        assertEquals("Cartridge", text(R.id.collectionStateButton))

        detail.findViewById<View>(R.id.listsButton).performClick()
        passTime(250) // the checklist's animation guard
        // The last row is the suggestion footer, whose title is a list name that does not exist
        // yet.
        val suggestion = checkListRows().last()!! // a suggested list name
        // Tapping the suggestion creates a list with that name; the guard time has to pass before
        // the next tap is taken.
        tapCheckListRow(suggestion)
        passTime(250)
        tapCheckListRow(suggestion) // the new list, now holding the game

        detail.findViewById<EditText>(R.id.noteEditText).setText("Gold cartridge")
        detail.findViewById<EditText>(R.id.copiesEditText).setText("2")
        // Four right-key presses raise the rating by two stars, half a star each, ending at the
        // condition 2 asserted below.
        val stars = detail.findViewById<ScaleRatingBar>(R.id.conditionRatingBar) // the user moves the rating up two stars
        repeat(4) { stars.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT)) }
        AppStart.idle(1) // the debounce compares wall-clock time
        passTime(1600) // the details' save debounce
        closeAndReload()

        // Fetched again after the reload, so these values come from the database and not from the
        // detail's game in memory.
        val game = game(1004)
        assertTrue(game.statW)
        assertEquals(1, game.quantity(GameRegion.Default, GameQuantity.Item.Game))
        assertEquals("Gold cartridge", game.info?.note)
        assertEquals(2, game.info?.copies)
        assertEquals(2, game.info?.condition)
        // The list is found by the suggested name, and it must hold media id 1004.
        assertTrue(SessionManager.collectionManager(app).lists.first { it.name == suggestion }.mediaIds.any { it.mediaId == 1004 })
    }

    @Test
    fun pricesFollowTheChosenCurrencyAndOwnValueIsSaved() {
        openCollection()
        openDetail(game(4001))
        // Before the change, game 4001's main price text contains 10 in the starting currency.
        val before = text(R.id.cellMainCartLabel)
        assertTrue(before, before.contains("10"))

        detail.findViewById<View>(R.id.currencyButton).performClick()
        // The currency picker is a form list: up to the first 40 rows are searched for a value
        // starting with EUR, and tapping that row picks it and finishes the screen.
        child<Activity>(detail) { screen ->
            val euro = (0 until 40).first { (formRow(screen, it).findViewById<TextView>(R.id.formElementValue).text ?: "").startsWith("EUR") }
            formRow(screen, euro).findViewById<View>(R.id.formElementValue).performClick()
        }
        // Back on the detail, the button shows the new code and the price carries the euro sign.
        assertEquals("EUR", text(R.id.currencyButton))
        assertTrue(text(R.id.cellMainCartLabel), text(R.id.cellMainCartLabel).contains("€"))

        detail.findViewById<View>(R.id.editMyListingButton).performClick()
        // Row 1 of the own-value form takes the price; saving finishes the screen and its result
        // updates the own price label.
        child<EditUserValueActivity>(detail) { screen ->
            formField(screen, 1).setText("42")
            saveForm(screen)
        }
        assertTrue(text(R.id.cellMyCartLabel), text(R.id.cellMyCartLabel).contains("42"))
        closeAndReload()
        // The typed 42 is stored as the user value's priceA.
        assertEquals(42.0, game(4001).userGameValue!!.priceA, 0.001)
    }

    @Test
    fun coverOpensFullScreenTakesACustomCoverExportsAndDownloadsAgain() {
        openCollection()
        openDetail(game(4001))
        // The same view is tapped again later, so it is kept.
        val cover = detail.findViewById<ImageView>(R.id.coverImageView)
        cover.performClick()
        child<GameCoverFullScreenViewerActivity>(detail) { viewer ->
            assertNotNull(viewer.findViewById<ImageView>(R.id.coverImageView).drawable)
            assertEquals(View.GONE, viewer.findViewById<View>(R.id.exportButton).visibility) // a stock cover
            // Edit closes the viewer and leads to a photo source dialog on the detail.
            viewer.findViewById<View>(R.id.editButton).performClick()
        }
        AppStart.tapDialog(detail.getString(R.string.photoOptionsLibrary)) // the picture stand-in hands back its picture
        // With the custom cover added the detail holds two covers and shows 1/2.
        AppStart.idle(5) { text(R.id.coverIndexIndicator) == "1/2" }
        assertEquals("1/2", text(R.id.coverIndexIndicator))

        cover.performClick()
        // Export writes the cover to a file in the cache and starts a share chooser.
        child<GameCoverFullScreenViewerActivity>(detail) { viewer -> viewer.findViewById<View>(R.id.exportButton).performClick() }
        // The share starts asynchronously, so the wait only peeks at the queue; the next line then
        // takes the intent from it.
        AppStart.idle(5) { shadowOf(detail).peekNextStartedActivity() != null }
        val share = shadowOf(detail).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, share.action)
        assertEquals("image/jpeg", (share.getParcelableExtra<Intent>(Intent.EXTRA_INTENT))!!.type)
        // The exported file must begin with FF D8, the JPEG start-of-image marker, so real JPEG
        // data was written.
        val jpeg = File(detail.cacheDir, "export_cover.jpg").readBytes()
        assertTrue(jpeg[0] == 0xFF.toByte() && jpeg[1] == 0xD8.toByte())

        // The stock cover and its small @2x copy are deleted from the console's resource
        // directory, so the check below passes only if the update downloads them again.
        val stock = listOf("4001.jpg", "4001_small@2x.jpg").map { File(resourceDirectory(app), it) }
        assertTrue(stock.all { it.delete() })
        tapMenu(detail.getString(R.string.updateCover))
        AppStart.idle(10) { stock.all { it.exists() } }
        assertTrue(stock.all { it.exists() })
        AppStart.idle(1) // the detail shows the downloaded cover
        closeAndReload()
        // After the reload the custom cover is still there next to the downloaded stock cover.
        assertTrue(GameCoverFragmentViewModel(game(4001), app, listOf()).hasCustomCover())
    }

    @Test
    fun auctionsLoadAndAuctionWatchRegistersTheGame() {
        openCollection()
        val mario = game(4001)
        openDetail(mario)
        passTime(100) // the detail starts the search 50 ms after its first layout
        val auctions = detail.findViewById<RecyclerView>(R.id.auctionsRecyclerView)
        AppStart.idle(10) { auctions.adapter != null }
        assertEquals(2, auctions.adapter!!.itemCount) // one listing and the "find more" tile
        // Laid out 2000 × 400 so the first tile exists as child 0, which is the listing.
        auctions.measure(View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY))
        auctions.layout(0, 0, 2000, 400)
        assertTrue(text(R.id.mainTextView, auctions.getChildAt(0)).startsWith("Mario amiibo"))

        val toggle = detail.findViewById<SwitchCompat>(R.id.auctionWatchToggle)
        toggle.performClick()
        AppStart.tapDialog(detail.getString(R.string.daily)) // the first watch asks how often to remind
        // Registering is asynchronous; the wait ends once the game is registered.
        AppStart.idle(10) { AuctionWatchCommunicator.isGameRegistered(mario, app) }
        assertTrue(AuctionWatchCommunicator.isGameRegistered(mario, app))
        // get() blocks on WorkManager's query for the work tagged with the watch tag.
        val checks = WorkManager.getInstance(detail).getWorkInfosByTag(AuctionWatchCommunicator.workRequestTag).get()
        assertEquals(1, checks.count { it.state == WorkInfo.State.ENQUEUED }) // the periodic check the start's WorkManager runs
        // A second tap switches the watch off, and the game is no longer registered.
        toggle.performClick()
        AppStart.idle()
        assertFalse(AuctionWatchCommunicator.isGameRegistered(mario, app))
    }

    @Test
    fun budgetTransactionIsAddedEditedAndRemoved() {
        openCollection()
        val mario = game(4001)
        openDetail(mario)
        val list = detail.findViewById<RecyclerView>(R.id.recyclerView)
        // Lays the list out again before each read, because its rows are rebuilt after each
        // change.
        fun row(): View {
            list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY))
            list.layout(0, 0, 1000, 2000)
            return list.getChildAt(0)
        }

        // The add button opens the edit screen for a new transaction.
        detail.findViewById<View>(R.id.addButton).performClick()
        child<GameBudgetTrackerEditActivity>(detail) { edit ->
            edit.findViewById<EditText>(R.id.amountInputField).setText("15")
            edit.findViewById<EditText>(R.id.copiesInputField).setText("99999999999")
            saveForm(edit) // more copies than a number holds: the screen stays open
            assertFalse(edit.isFinishing)
            // With copies emptied, the save is accepted and finishes the screen.
            edit.findViewById<EditText>(R.id.copiesInputField).setText("")
            saveForm(edit)
        }
        assertEquals(1, list.adapter!!.itemCount)
        // single fails if the save made no transaction or more than one.
        assertEquals(-15.0, SessionManager.collectionManager(app).transactions(mario).single().cost, 0.001)

        row().performClick()
        child<GameBudgetTrackerEditActivity>(detail) { edit ->
            assertEquals("15", edit.findViewById<EditText>(R.id.amountInputField).text.toString())
            edit.findViewById<EditText>(R.id.amountInputField).setText("20")
            saveForm(edit)
        }
        // Reloads without closing, so the same detail and list are used for the removal below.
        closeAndReload(false)
        assertEquals(-20.0, SessionManager.collectionManager(app).transactions(game(4001)).single().cost, 0.001)

        row().performClick()
        child<GameBudgetTrackerEditActivity>(detail) { edit ->
            edit.findViewById<View>(R.id.removeButton).performClick()
            // Removing asks for confirmation; yes removes the transaction and finishes the screen.
            AppStart.tapDialog(edit.getString(R.string.yes))
        }
        // The detail's list drops the row at once, before any reload.
        assertEquals(0, list.adapter!!.itemCount)
        closeAndReload()
        assertTrue(SessionManager.collectionManager(app).transactions(game(4001)).isEmpty())
    }

    @Test
    fun customGameIsAddedEditedAndDeletedInACustomCollection() {
        val overview = AppStart.launch()
        // Creates a custom game collection named Shelf from the overview.
        app = AppStart.customCollection(overview, CollectorApp.CustomConsoleType.Game, "Shelf")
        ActivityCoordinator.openCollector(app, overview)
        val syncing = AppStart.next(overview)!! // the first opening after login syncs, then opens the collection
        passTime(1600) // the sync starts 1.5 s after its request
        AppStart.idle(10) { passTime(10); shadowOf(syncing).peekNextStartedActivity() != null } // the bus hands the end on 10 ms later
        collection = AppStart.next(syncing) as CollectorContainerActivity
        // The add-custom-game button is found among all the buttons of the collection by its text.
        collection.window.decorView.all<Button>().first { it.text == collection.getString(R.string.addCustomGame) }.performClick()
        child<AddCustomGameActivity>(collection) { form ->
            formField(form, 0).setText("Shelf Figure")
            formField(form, 1).setText("Home Made")
            saveForm(form)
        }
        // single by name fails on a duplicate, so the form added exactly one game.
        val added = SessionManager.collectionManager(app).collection(CollectionType.ALLGAMES).single { it.name == "Shelf Figure" }
        assertTrue(added.isCustom)

        openDetail(added)
        // The edit button is shown for a custom game.
        assertEquals(View.VISIBLE, detail.findViewById<View>(R.id.editButton).visibility)
        detail.findViewById<View>(R.id.editButton).performClick()
        child<AddCustomGameActivity>(detail) { form ->
            assertEquals("Shelf Figure", formField(form, 0).text.toString())
            formField(form, 0).setText("Shelf Figure (2)")
            saveForm(form)
        }
        // The header changes at once from the returned result, before any reload.
        assertEquals("Shelf Figure (2)", text(R.id.headerLabel))
        closeAndReload(false)
        assertEquals("Shelf Figure (2)", game(added.mediaId).name)

        openDetail(game(added.mediaId))
        detail.findViewById<View>(R.id.youTubeButton).performClick() // the search leaves out the bracketed suffix
        // Spaces in the query become + and the bracketed (2) is dropped, which leaves
        // "+Shelf+Figure" with a leading +.
        assertEquals("youtube:///results?q=+Shelf+Figure", shadowOf(detail).nextStartedActivity.dataString)
        detail.findViewById<View>(R.id.deleteButton).performClick()
        AppStart.tapDialog(detail.getString(R.string.yes))
        // Confirming the delete finishes the detail; closeAndReload then destroys it and reloads.
        assertTrue(detail.isFinishing)
        closeAndReload()
        assertNull(SessionManager.collectionManager(app).gameWith(added.mediaId))
    }
}
