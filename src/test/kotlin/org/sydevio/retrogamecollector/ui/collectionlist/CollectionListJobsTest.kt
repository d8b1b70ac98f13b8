/*
 * Drives the AMI console's collector screen the way a user does, from launch through the overview,
 * and checks each collection-list job against the visible list and the saved database. open
 * installs the console, lets a test seed its CollectionManager, opens the collector and returns
 * the CollectorContainerActivity that was started. Helpers find the visible tab fragment, read its
 * private view model by reflection, and tap, swipe or pick menu entries, idling the app after each
 * action. Screens that return results are finished and their result is handed back by hand.
 * Database checks poll a separate read-only connection until the app's write lands.
 */
package org.sydevio.retrogamecollector.ui.collectionlist

import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.daimajia.swipe.SwipeLayout
import com.seldato.kformmaster.model.FormHeader
import com.seldato.kformmaster.model.FormSwitchElement
import io.flutter.plugin.common.MethodChannel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.sydevio.retrogamecollector.AppStart
import org.sydevio.retrogamecollector.R
import org.sydevio.retrogamecollector.tree
import org.sydevio.retrogamecollector.coordinator.ActivityCoordinator
import org.sydevio.retrogamecollector.coordinator.CollectionManager
import org.sydevio.retrogamecollector.coordinator.Preferences
import org.sydevio.retrogamecollector.coordinator.SessionManager
import org.sydevio.retrogamecollector.model.CollectionType
import org.sydevio.retrogamecollector.model.Game
import org.sydevio.retrogamecollector.model.GameMediaType
import org.sydevio.retrogamecollector.model.GameQuantity.Item
import org.sydevio.retrogamecollector.model.GameRegion
import org.sydevio.retrogamecollector.standin.StandInServer
import org.sydevio.retrogamecollector.ui.components.EmptyStateFragment
import org.sydevio.retrogamecollector.ui.components.PGToggleButton
import org.sydevio.retrogamecollector.ui.components.PopupMenu
import org.sydevio.retrogamecollector.ui.components.flutter.FlutterStandaloneActivity
import org.sydevio.retrogamecollector.ui.gamedetail.GameDetailActivity
import org.sydevio.retrogamecollector.ui.overview.OverviewActivity
import org.sydevio.retrogamecollector.util.objectFor
import java.io.File

/**
 * A console's collection (jobs 8-11), each run from the start: overview -> the free AMI console -> its collector screen.
 * The AMI games are the asset database's six sample games. SafetyChecker runs there: no test advances the main clock;
 * only Robolectric's frames move it on a little (RxBus hands game changes to the lists 10 ms later, after the next frame).
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class CollectionListJobsTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * AMI's six sample games in the order the list shows them before any sorting; tests compare
     * the names they see against this list or slices of it.
     */
    private val all = listOf("Castle Quest", "Jungle Trek", "Puzzle Blocks", "Space Defender", "Star Runner", "Turbo Racing")

    @After
    fun tearDown() {
        assertTrue(SystemClock.uptimeMillis() < 5000) // SafetyChecker's exit never came due
        // Ends the collector session and stops the server after every test, including tests that
        // never started it.
        SessionManager.endCollectorAppSession(true)
        StandInServer.stop()
    }

    /** The collector screen of AMI; [setup] runs on its collection before the screen opens. */
    private fun open(setup: CollectionManager.() -> Unit = {}): CollectorContainerActivity {
        val overview = AppStart.launch()
        val app = AppStart.install("AMI")
        // Setup runs before the screen exists, so the lists are built from the seeded state
        // instead of picking it up through change events.
        SessionManager.collectionManager(app).setup()
        ActivityCoordinator.openCollector(app, overview)
        return AppStart.next(overview) as CollectorContainerActivity
    }

    private fun CollectionManager.own(vararg ids: Int, item: Item = Item.Game) = ids.forEach {
        // Each id must exist in the collection, or the !! throws; notifyGameStateChange tells
        // listeners about the new copy.
        gameWith(it)!!.run { setQuantity(GameRegion.Default, item, 1); notifyGameStateChange() }
    }

    /**
     * Given a type, finds the tab fragment tagged with its name; without one, takes the single tab
     * that is not hidden, which is the one on screen.
     */
    private fun tab(c: CollectorContainerActivity, type: CollectionType? = null) = (type?.let { c.supportFragmentManager.findFragmentByTag(it.toString()) }
        ?: c.supportFragmentManager.fragments.single { !it.isHidden }) as CollectionListFragment

    private fun model(f: CollectionListFragment) =
        CollectionListFragment::class.java.getDeclaredField("viewModel").apply { isAccessible = true }.get(f) as CollectionListViewModel

    /**
     * Only game cells, so headers and widgets never show up in name lists.
     */
    private fun names(f: CollectionListFragment) = model(f).gameOnlyCellTypes().map { (it as CollectionListViewModel.CellType.GAME).viewModel.title }

    private fun list(f: CollectionListFragment) = f.requireView().findViewById<RecyclerView>(R.id.recyclerView)

    private fun tap(v: View) {
        assertTrue(v.performClick())
        AppStart.idle()
    }

    private fun <T : View> views(root: View, type: Class<T>): List<T> = root.tree().filterIsInstance(type)

    private fun text(root: View, text: String) = views(root, TextView::class.java).first { it.text.toString() == text }

    /** The nearest view from [v] upwards that answers taps. */
    private fun clickable(v: View): View = generateSequence(v) { it.parent as? View }.first { it.hasOnClickListeners() }

    /** Opens the list's menu and picks the entry (once per list: the menu ignores the anchor for 700 ms after closing). */
    private fun menu(f: CollectionListFragment, title: Int) {
        tap(f.requireView().findViewById(R.id.menuButton))
        // The popup is the latest window that Robolectric saw opened, and its single ListView
        // holds the entries.
        val menu = views(shadowOf(context).latestPopupWindow.contentView, ListView::class.java).single()
        // Matches on the shown text, so title must be a string resource id.
        val i = (0 until menu.adapter.count).first { (menu.adapter.getItem(it) as PopupMenu.PopupItem).title == context.getString(title) }
        menu.performItemClick(menu.adapter.getView(i, null, menu), i, i.toLong())
        AppStart.idle()
    }

    /** The row of a game in the list, scrolled into view. */
    private fun cell(f: CollectionListFragment, name: String): View {
        // The index counts every cell, headers included, so it is the adapter position that the
        // RecyclerView uses.
        val position = model(f).allCellTypes().indexOfFirst { (it as? CollectionListViewModel.CellType.GAME)?.viewModel?.title == name }
        list(f).scrollToPosition(position)
        AppStart.idle()
        // Idling after the scroll lets layout bind the row, so its view holder exists.
        return list(f).findViewHolderForAdapterPosition(position)!!.itemView
    }

    /** Drags the row's surface fully left (open) or back right (closed), as a finger does. */
    private fun swipe(row: View, open: Boolean) {
        val layout = row.findViewById<SwipeLayout>(R.id.swipe)
        // Opening drags from 5 px inside the right edge to 5 px from the left, and closing does
        // the reverse: for a layout 720 px wide, that is 715, then 360, then 5.
        val (from, to) = if (open) layout.width - 5f to 5f else 5f to layout.width - 5f
        // Down, a move through the midpoint, a move to the end, then up, so the layout sees a drag
        // and not a tap.
        listOf(MotionEvent.ACTION_DOWN to from, MotionEvent.ACTION_MOVE to (from + to) / 2, MotionEvent.ACTION_MOVE to to, MotionEvent.ACTION_UP to to)
            .forEach { (action, x) -> MotionEvent.obtain(0, 0, action, x, layout.height / 2f, 0).run { layout.dispatchTouchEvent(this); recycle() } }
        AppStart.idle()
        // Fails unless the drag left the row fully open or fully closed.
        assertEquals(if (open) SwipeLayout.Status.Open else SwipeLayout.Status.Close, layout.openStatus)
    }

    /** Rows the query finds in AMI's database, read on a connection of its own (-1 while the file is busy). */
    private fun count(sql: String): Int = runCatching {
        // Its own read-only connection leaves the app's connection untouched; if the file can't be
        // read at that moment, runCatching turns the failure into -1, which pollers treat as not
        // yet.
        SQLiteDatabase.openDatabase(context.getDatabasePath("amidb.sqlite").path, null, SQLiteDatabase.OPEN_READONLY)
            .use { it.rawQuery(sql, null).use { c -> c.count } }
    }.getOrDefault(-1)

    /** Hands the result the finished screen set back to the collector screen, as the system does. */
    private fun returnResult(c: CollectorContainerActivity, screen: android.app.Activity) {
        assertTrue(screen.isFinishing)
        // Robolectric doesn't deliver the result here on its own, so the finished screen's request
        // intent, result code and data are passed to the collector as a returning screen would
        // pass them.
        shadowOf(c).receiveResult(screen.intent, shadowOf(screen).resultCode, shadowOf(screen).resultIntent)
        AppStart.idle()
    }

    @Test
    fun tabsListTheirGamesInListAndCoverViewWithTheScrubber() {
        // Game 1 is owned and game 2 is wanted before the screen opens.
        val c = open { own(1); gameWith(2)!!.statW = true }
        assertEquals(all, names(tab(c))) // the last tab used, all games on a first start
        // Castle Quest is the owned game and Star Runner the wanted one; the remaining tab holds
        // every game except the owned one.
        mapOf(R.id.collectionContainer to listOf("Castle Quest"), R.id.wantedContainer to listOf("Star Runner"),
            R.id.remainingContainer to all - "Castle Quest", R.id.allGamesButton to all).forEach { (button, games) ->
            tap(c.findViewById(button))
            assertEquals(games, names(tab(c)))
        }
        assertEquals(View.INVISIBLE, c.findViewById<View>(R.id.collectionIndicator).visibility)

        // the scrubber holds the initials; touching one scrolls its header to the top
        val f = tab(c, CollectionType.ALLGAMES)
        val scrubber = f.requireView().findViewById<ViewGroup>(R.id.scrubberIndexContainer)
        // Six names give five initials, because Space Defender and Star Runner share S.
        assertEquals(listOf("C", "J", "P", "S", "T"), views(scrubber, TextView::class.java).map { it.text.toString() })
        val j = scrubber.getChildAt(1)
        // Touches the vertical middle of the second entry, J.
        MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5f, (j.top + j.bottom) / 2f, 0).run { scrubber.dispatchTouchEvent(this); recycle() }
        AppStart.idle()
        // Position 2, because the C header and Castle Quest come before the J header.
        assertEquals(2, (list(f).layoutManager as LinearLayoutManager).findFirstVisibleItemPosition())

        // cover view from the menu, with the offer of high-res covers
        menu(f, R.string.coverView)
        // The menu swaps both the adapter and the layout manager.
        assertTrue(list(f).adapter is CollectionListCoverRecyclerAdapter && list(f).layoutManager is GridLayoutManager)
        assertEquals(all, names(f))
        // More than one child means the grid lays out several covers at once.
        assertTrue(list(f).childCount > 1)
        // The generic action button makes the high-res offer; accepting it records the request for
        // AMI and starts the overview.
        tap(f.requireView().findViewById(R.id.genericActionButton))
        AppStart.tapDialog(context.getString(R.string.yes))
        assertTrue(Preferences.requestedHiResCovers(AppStart.app("AMI")))
        assertEquals(OverviewActivity::class.java.name, shadowOf(c).nextStartedActivity.component!!.className)
    }

    @Test
    fun searchNarrowsTheList() {
        val f = tab(open())
        val field = f.requireView().findViewById<TextView>(R.id.searchField)
        // Focus alone shows the search options.
        assertTrue(field.requestFocus())
        assertEquals(View.VISIBLE, f.requireView().findViewById<View>(R.id.searchOptionsView).visibility)
        field.text = "run st" // every term, in any order, within the name
        AppStart.idle()
        assertEquals(listOf("Star Runner"), names(f))
        field.text = "quest"
        AppStart.idle()
        assertEquals(listOf("Castle Quest"), names(f))
        field.text = "no such game"
        AppStart.idle()
        // When nothing matches, the child EmptyStateFragment is shown instead of an empty list.
        val empty = f.childFragmentManager.fragments.single { it is EmptyStateFragment }
        assertTrue(empty.isVisible) // the empty state, with its title
        text(empty.requireView(), context.getString(R.string.collection_list_emptyState_title))
        // Losing focus brings back all six games.
        field.clearFocus()
        AppStart.idle()
        assertEquals(all, names(f))
        assertFalse(empty.isVisible)
    }

    @Test
    fun sortingScreenReordersTheList() {
        val c = open()
        menu(tab(c), R.string.sorting)
        val sort = AppStart.next(c) as CollectionSortActivity
        // Options are tapped through the nearest clickable ancestor of their labels.
        listOf(R.string.publisher, R.string.descending).forEach { tap(clickable(text(sort.window.decorView, context.getString(it)))) }
        tap(text(sort.window.decorView, context.getString(R.string.save)))
        returnResult(c, sort)

        // Publisher, descending: Sample Soft, then Example Arts, then Demo Games, two games each,
        // alphabetical within each group.
        assertEquals(listOf("Castle Quest", "Star Runner", "Jungle Trek", "Space Defender", "Puzzle Blocks", "Turbo Racing"), names(tab(c)))
        assertEquals(listOf("Sample Soft", "Example Arts", "Demo Games"),
            model(tab(c)).allCellTypes().mapNotNull { (it as? CollectionListViewModel.CellType.HEADER)?.title })
    }

    @Test
    fun filterScreenNarrowsTheList() {
        // Game 3 has only a box and game 5 has both game and box, so only game 3 fits the filter
        // chosen below.
        val c = open { own(3, item = Item.Box); own(5); own(5, item = Item.Box) }
        menu(tab(c), R.string.filter)
        val filter = AppStart.next(c) as CollectionFilterActivity
        val label = text(filter.window.decorView, context.getString(R.string.onlyShowWithOnlyBox))
        // The switch is not the label: climb from the label to the first ancestor that holds a
        // CompoundButton, then click the single one found there.
        generateSequence<View>(label) { it.parent as? View }.map { views(it, CompoundButton::class.java) }.first { it.isNotEmpty() }.single().performClick()
        tap(text(filter.window.decorView, context.getString(R.string.save)))
        returnResult(c, filter)

        assertEquals(listOf("Puzzle Blocks"), names(tab(c)))
        // An active filter switches the list to its alternative header.
        assertTrue(model(tab(c)).shouldShowAlternativeHeader())

        // a card console shows no manual and box rows; each row still sets and names its own option
        val cards = CollectionFilterActivityViewModel(context, AppStart.app("AMICARD"), CollectionType.ALLGAMES, null, {}, { _, _ -> })
        @Suppress("UNCHECKED_CAST")
        val rarity = cards.formElements.single { it.title == context.getString(R.string.filterByRarity) } as FormSwitchElement<Boolean>
        // didUpdate gets the element after its value is set, as the form would send it.
        cards.didUpdate(rarity.apply { value = true })
        // Turning rarity on sets a minimum rarity of 1 and leaves the manual filter off.
        assertEquals(1 to false, cards.filter.minimumRarity to cards.filter.gamesWithoutManualsOnly)
        // The form's headers are only rarity, publisher, list and exclude list: no manual or box
        // sections.
        assertEquals(listOf(R.string.rarity, R.string.publisher, R.string.list, R.string.excludeList).map { context.getString(it) },
            cards.formElements.filterIsInstance<FormHeader>().map { it.title })
    }

    @Test
    fun filterBarHidesAndShowsMediaTypes() {
        // A custom entry of the consoles media type, hidden until the consoles toggle is on.
        val c = open { addCustomGame("Wii U", "Nintendo", GameMediaType.Consoles) }
        val f = tab(c)
        val bar = f.requireView().findViewById<RecyclerView>(R.id.filterBar)
        assertEquals(View.VISIBLE, bar.visibility)
        // Finds the toggle by its configured title and taps its inner button view.
        fun toggle(title: Int) = tap(views(bar, PGToggleButton::class.java).single { it.config.title == context.getString(title) }.findViewById(R.id.button))

        assertEquals(all, names(f)) // only games are on at first
        toggle(R.string.consoles)
        // Console entries come after the games.
        assertEquals(all + "Wii U", names(f))
        toggle(R.string.games)
        assertEquals(listOf("Wii U"), names(f))
        // Toggle states are saved per tab and item: games are now off for the all-games tab.
        assertFalse(Preferences.collectionListFilterBarStatus(CollectionType.ALLGAMES, Preferences.CollectionBarFilterItem.Games))
    }

    @Test
    fun swipeMarksAGameAndTheChangePersistsAndMovesItBetweenTabs() {
        val c = open()
        val f = tab(c)
        val row = cell(f, "Castle Quest")
        swipe(row, open = true)
        assertEquals(View.GONE, row.findViewById<View>(R.id.swipeManualContainer).visibility) // AMI has no manuals
        // Cart, box and wanted are tapped while the row is open.
        listOf(R.id.swipeCartContainer, R.id.swipeBoxContainer, R.id.swipeWantedContainer).forEach { tap(row.findViewById(it)) }
        swipe(row, open = false) // closing the row commits game and box

        // Polls the database until the row shows up, then asserts it, so a missing write fails
        // here with a clear message.
        AppStart.idle(10) { count("SELECT * FROM games WHERE mediaid = 1 AND wanted = 1 AND stat_C = 1 AND stat_B = 1") == 1 }
        assertEquals(1, count("SELECT * FROM games WHERE mediaid = 1 AND wanted = 1 AND stat_C = 1 AND stat_B = 1"))
        // One swipe puts the game into both the collection and wanted tabs and takes it out of
        // remaining.
        assertEquals(listOf("Castle Quest"), names(tab(c, CollectionType.COLLECTION)))
        assertEquals(listOf("Castle Quest"), names(tab(c, CollectionType.WANTED)))
        assertEquals(all - "Castle Quest", names(tab(c, CollectionType.REMAINING)))
    }

    @Test
    fun quickTogglesAndQuantities() {
        // Game 6, Jungle Trek, gets a PAL copy, which makes its quantities complex.
        val c = open { gameWith(6)!!.setQuantity(GameRegion.PAL, Item.Game, 1) }
        val f = tab(c)
        // a long press offers quick toggles for a plain game
        cell(f, "Castle Quest").findViewById<View>(R.id.infoContainer).performLongClick()
        val popup = shadowOf(context).latestPopupWindow.contentView
        val switches = popup.findViewById<ViewGroup>(R.id.switchContainer)
        // Switch rows are tagged with their toggle id; checking the one tagged 0 is why 0 is
        // stored as the remembered quick toggle.
        views((0 until switches.childCount).map { switches.getChildAt(it) }.single { it.tag == 0 }, SwitchCompat::class.java).single().isChecked = true
        // Adding applies the checked toggle to the pressed game.
        tap(popup.findViewById(R.id.addButton))
        assertEquals(listOf("Castle Quest", "Jungle Trek"), names(tab(c, CollectionType.COLLECTION))) // a PAL copy owns it too
        assertEquals(listOf(0), Preferences.quickAddToggleIdentifiers())

        // a game with copies in several regions opens the quantity editor, whose answer lands on the game
        val complex = cell(f, "Jungle Trek")
        // A complex game's swipe shows the quantities label in place of the cart label.
        assertEquals(context.getString(R.string.quantities), complex.findViewById<TextView>(R.id.swipeCartLabel).text)
        complex.findViewById<View>(R.id.infoContainer).performLongClick()
        // For a complex game, the long press starts the Flutter quantity screen instead of the
        // popup; the cast fails otherwise.
        AppStart.next(c) as FlutterStandaloneActivity
        MethodChannel(FlutterStandaloneActivity.flutterEngine(c).dartExecutor, "org.sydevio.fluttertalk.gamequantity")
            .invokeMethod("didUpdateQuantities", "region=0&item=0&value=2")
        AppStart.idle()
        val game = SessionManager.collectionManager(AppStart.app("AMI")).gameWith(6)!!
        // The default region now holds 2, and the PAL copy keeps its 1.
        assertEquals(listOf(2, 1), listOf(GameRegion.Default, GameRegion.PAL).map { game.quantity(it, Item.Game) })
        AppStart.idle(10) { count("SELECT * FROM quantities WHERE mediaid = 6") == 1 } // saved for the next start
        assertEquals(1, count("SELECT * FROM quantities WHERE mediaid = 6"))
    }

    @Test
    fun removeOwnedFromWantedAndRandomGame() {
        // Castle Quest is owned and wanted, Star Runner only wanted.
        val c = open { own(1); gameWith(1)!!.statW = true; gameWith(2)!!.statW = true }
        tap(c.findViewById(R.id.wantedContainer))
        assertEquals(listOf("Castle Quest", "Star Runner"), names(tab(c)))
        menu(tab(c), R.string.collector_more)
        // Confirming takes owned games off the wanted list, and the model changes at once.
        AppStart.tapDialog(context.getString(R.string.removeAllGamesOwned))
        assertFalse(SessionManager.collectionManager(AppStart.app("AMI")).gameWith(1)!!.statW)
        tap(c.findViewById(R.id.collectionContainer)) // the lists hear of the change a moment later
        assertEquals(listOf("Star Runner"), names(tab(c, CollectionType.WANTED)))

        // Only Castle Quest is in the collection tab now shown, so the random pick must be that
        // game.
        menu(tab(c), R.string.randomGame)
        val detail = shadowOf(c).nextStartedActivity
        assertEquals(GameDetailActivity::class.java.name, detail.component!!.className)
        assertEquals("Castle Quest", (detail.objectFor("game") as Game).name)
    }

    @Test
    fun exportWritesTheListAsCsvAndSharesIt() {
        // Owns Castle Quest (1) and Puzzle Blocks (3).
        val c = open { own(1, 3) }
        tap(c.findViewById(R.id.collectionContainer))
        menu(tab(c), R.string.export)

        val chooser = shadowOf(c).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND to "text/plain", share.action to share.type)
        assertTrue(share.getParcelableExtra<android.net.Uri>(Intent.EXTRA_STREAM).toString().endsWith("export.csv"))
        val lines = File(c.cacheDir, "export.csv").readLines()
        // A first line and then one line per owned game.
        assertEquals(3, lines.size)
        // Rows are quoted CSV with the console name first, in list order; the lines go into the
        // failure message.
        assertTrue(lines.toString(), lines[1].startsWith("\"Amiibo\",\"Castle Quest\",") && lines[2].startsWith("\"Amiibo\",\"Puzzle Blocks\","))
    }

    @Test
    fun widgetsFillFromTheStandInServer() {
        // the first content import brings the stand-in's figures, whose auctions the stand-in lists
        val c = open {
            var imported = false
            // Forces the import; the callback's flag ends the wait.
            updateReferenceDB(forceUpdate = true) { imported = it }
            AppStart.idle(20) { imported }
            // Game 4001 exists only after the import; marking it wanted gives the wanted tab a
            // game.
            gameWith(4001)!!.run { statW = true; notifyGameStateChange() }
        }
        val widgets = tab(c, CollectionType.ALLGAMES).requireView().findViewById<View>(R.id.widgetsView)
        assertEquals(View.VISIBLE, widgets.visibility)
        // The widgets fill in later, so the test waits for one known name before reading them all.
        AppStart.idle(10) { views(widgets, TextView::class.java).any { it.text == "Wii Fit Trainer" } }
        assertTrue(views(widgets, TextView::class.java).map { it.text.toString() }.containsAll(listOf("Wii Fit Trainer", "Villager")))

        tap(c.findViewById(R.id.wantedContainer))
        val auctions = tab(c).requireView().findViewById<View>(R.id.widgetsView)
        // The auction widget is done once its find-more text appears.
        AppStart.idle(10) { views(auctions, TextView::class.java).any { it.text == context.getString(R.string.findMore) } }
        val shown = views(auctions, TextView::class.java).map { it.text.toString() }
        // The auction widget's heading is the auctions label followed by the search term.
        assertTrue(shown.toString(), shown.containsAll(listOf(context.getString(R.string.auctions) + ": Mario", "Mario amiibo Super Smash Bros. series new")))
    }
}
