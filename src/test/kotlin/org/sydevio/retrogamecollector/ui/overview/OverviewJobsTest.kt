/*
 * Exercises the overview screen end to end from the app's launch. Helpers build the state a test
 * needs: overview installs consoles, content runs a forced content update, and own marks a game
 * owned and waits until the database file shows it. Other helpers read the screen back as text:
 * rows joins each cell's visible texts, while tap, menu and dialogWith act through the view tree
 * and the shown dialogs. Child screens are started from their recorded intents, and their results
 * are handed back with receiveResult. Saved state is checked through amiRows, which reads the
 * database file directly, or after a reload through SessionManager.
 */
package org.sydevio.retrogamecollector.ui.overview

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.os.Environment
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.github.mikephil.charting.charts.PieChart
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
import org.robolectric.shadows.ShadowDialog
import org.sydevio.retrogamecollector.AppStart
import org.sydevio.retrogamecollector.R
import org.sydevio.retrogamecollector.tree
import org.sydevio.retrogamecollector.coordinator.ActivityCoordinator
import org.sydevio.retrogamecollector.coordinator.Preferences
import org.sydevio.retrogamecollector.coordinator.SessionManager
import org.sydevio.retrogamecollector.datasource.CollectorAppDatasource
import org.sydevio.retrogamecollector.datasource.PurchaseValidator
import org.sydevio.retrogamecollector.datasource.SortingCommunicator
import org.sydevio.retrogamecollector.model.CollectionType
import org.sydevio.retrogamecollector.model.CollectorApp
import org.sydevio.retrogamecollector.model.CollectorAppSettings
import org.sydevio.retrogamecollector.model.CollectorAppType
import org.sydevio.retrogamecollector.model.Game
import org.sydevio.retrogamecollector.model.GameQuantity
import org.sydevio.retrogamecollector.model.GameRegion
import org.sydevio.retrogamecollector.standin.StandInServer
import org.sydevio.retrogamecollector.ui.collectionlist.CollectorContainerActivity
import org.sydevio.retrogamecollector.ui.components.WebActivity
import org.sydevio.retrogamecollector.ui.components.flutter.FlutterStandaloneActivity
import org.sydevio.retrogamecollector.ui.settings.SettingsOverviewHideConsolesActivity
import java.io.File

/**
 * Jobs 1-7 and 30, from the start: the overview's console list, sorting and hiding, chart, widgets, downloads and the
 * freebie, purchases, custom collections, backup, the Flutter routes, the browser and help. SafetyChecker's dialog
 * stays up throughout; the main clock is never advanced.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class OverviewJobsTest {
    /**
     * The application, read once per test instance, serves as the queue of started activities and
     * gives the database path.
     */
    private val app = RuntimeEnvironment.getApplication()

    @After
    fun tearDown() {
        SessionManager.endCollectorAppSession(true)
        StandInServer.stop()
        AppStart.forgetPurchases()
    }

    /** The console's content update as opening it runs it (the server's games replace the asset's), then its games. */
    private fun content(id: String): List<Game> {
        // The manager the session holds for the console, so the games returned are the ones the
        // rest of the app sees.
        val manager = SessionManager.collectionManager(AppStart.app(id))
        var done = false
        manager.updateReferenceDB(forceUpdate = true) { done = true }
        AppStart.idle(20) { done }
        val games = manager.collection(CollectionType.ALLGAMES)
        AppStart.idle(5) { games.all { it.delegate != null } } // the reloaded games get their manager in the background
        return games
    }

    /** Owns the game as the list's quick toggle does: the quantity, then a state change that saves the game. */
    private fun own(game: Game) {
        // The quantity is set first. Assigning statW its own value changes nothing in memory but
        // goes through its setter, and the wait below shows the row saved with stat_C = 1.
        game.setQuantity(GameRegion.Default, GameQuantity.Item.Game, 1)
        game.statW = game.statW
        // amiRows gives -1 while the database can't be read, so the wait simply continues.
        AppStart.idle(10) { amiRows("stat_C = 1", game.mediaId) == 1 } // saved before a content update reloads the games
    }

    /** The start with these consoles installed through the app's download: launcher -> overview. */
    private fun overview(vararg installs: String): OverviewActivity {
        AppStart.launch()
        installs.forEach { AppStart.install(it) }
        // Launched again after the installs, so the overview returned is built with those consoles
        // already installed.
        return AppStart.launch() as OverviewActivity
    }

    /** Each cell of the overview's list as the adapter binds it: its visible texts joined by "|". */
    private fun rows(a: Activity): List<String> {
        // Lets pending list updates, such as a new search text, land before the cells are read.
        AppStart.idle(2)
        val list = a.findViewById<RecyclerView>(R.id.recyclerView)
        val adapter = list.adapter!!
        // Each cell is made through cell, so every position is read and not only those on screen.
        return (0 until adapter.itemCount).map { i -> texts(cell(list, i)).joinToString("|") }
    }

    private fun cell(list: RecyclerView, i: Int): View {
        val adapter = list.adapter!!
        // A fresh holder of the row's view type is created and bound instead of one taken from the
        // list. It is laid out 720 px wide, which is 360 dp at xhdpi, with free height.
        val holder = adapter.createViewHolder(list, adapter.getItemViewType(i))
        adapter.bindViewHolder(holder, i)
        holder.itemView.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
        holder.itemView.layout(0, 0, 720, holder.itemView.measuredHeight)
        return holder.itemView
    }

    /** Taps the download/open button of the console cell at this position. */
    private fun tapConsole(a: Activity, i: Int) {
        cell(a.findViewById(R.id.recyclerView), i).findViewById<View>(R.id.openConsoleButton).performClick()
    }

    /**
     * Depth first over visible views: a hidden view drops its whole subtree, blank texts are
     * dropped, and leaves that are not text give nothing. A cell showing "Amiibo" with a gone
     * subtitle gives just ["Amiibo"].
     */
    private fun texts(v: View): List<String> = when {
        v.visibility != View.VISIBLE -> emptyList()
        v is TextView -> listOf(v.text.toString()).filter { it.isNotBlank() }
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    private fun find(v: View, test: (View) -> Boolean): View? = v.tree().firstOrNull(test)

    /** Taps the clickable view that holds the text (a menu item, a dialog or form button). */
    private fun tap(root: View, text: String) {
        // The text view may have no listener of its own, so the walk climbs to the first parent
        // that has one; the !! fails if nothing up to the root has one.
        var v = find(root) { it is TextView && it.text.toString() == text }
        while (v != null && !v.hasOnClickListeners()) v = v.parent as? View
        v!!.performClick()
        AppStart.idle()
    }

    /**
     * The dialogs Robolectric recorded as shown, minus those dismissed since.
     */
    private fun dialogs(): List<Dialog> = ShadowDialog.getShownDialogs().filter { it.isShowing }

    /**
     * last picks the most recently shown dialog that holds the text.
     */
    private fun dialogWith(text: String): Dialog = dialogs().last { find(it.window!!.decorView) { v -> v is TextView && v.text.toString() == text } != null }

    /** Opens the overview's menu and taps the item with this title. */
    private fun menu(a: Activity, title: Int) {
        a.findViewById<View>(R.id.menuButton).performClick()
        AppStart.idle()
        // The menu opens as a dialog, which is found by the item's title; the item is then tapped
        // inside it.
        tap(dialogWith(a.getString(title)).window!!.decorView, a.getString(title))
    }

    /**
     * Takes the next started activity from the application's queue and removes it, so the
     * following call gives the one after it, or null.
     */
    private fun nextIntent(): Intent? = shadowOf(app).nextStartedActivity

    /** Menu "update totals": prices and totals of each available console, until the progress row is gone. */
    private fun updateTotals(a: Activity) {
        menu(a, R.string.updateTotals)
        // The update is done once the progress container is gone.
        AppStart.idle(30) { a.findViewById<View>(R.id.activityIndicatorContainer).visibility == View.GONE }
    }

    @Test
    fun startListsSectionsWithTotalsAndSearchFilters() {
        val overview = overview("AMI")
        val ami = AppStart.app("AMI")
        val games = content("AMI")
        own(games[0])
        updateTotals(overview)

        val rows = rows(overview)
        val headers = listOf(R.string.yourCollection, R.string.availableForDownload).map { overview.getString(it) }
        // Both headers appear, and in this order by first appearance.
        assertEquals(headers, rows.filter { it in headers }.distinct())
        val amiRow = rows.first { it.startsWith("Amiibo|") }
        // With 1 of N games owned the row shows "1 / N (p%)" with p = round(100 / N); N = 40, for
        // example, gives "1 / 40 (3%)".
        assertTrue(amiRow, "1 / ${games.size} (${Math.round(100.0 / games.size)}%)" in amiRow)
        // The owned console sits in the collection section, above the download section.
        assertTrue(rows.indexOf(amiRow) < rows.indexOf(headers[1]))

        overview.findViewById<View>(R.id.searchButton).performClick()
        val field = overview.findViewById<EditText>(R.id.searchField)
        field.setText("amii")
        // "amii" keeps the AMI row, compared in full, and Amiibo Cards, compared by name only.
        assertEquals(listOf(amiRow, "Amiibo Cards"), rows(overview).map { if (it == amiRow) it else it.substringBefore("|") })
        field.setText("no such console")
        // With no match a single row is left, holding the no-match message.
        assertTrue(rows(overview).single().contains(overview.getString(R.string.noMatchingConsoles)))
        field.setText(" ") // blank text closes the search, every section is back
        // After closing, the list equals the one read before the search.
        assertEquals(rows, rows(overview))

        Preferences.setLastOpenedConsole(ami.identifier) // as opening a console records it
        // With a last opened console recorded, the launcher intent leads straight to that
        // console's collection screen.
        val main = AppStart.start(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        assertEquals(CollectorContainerActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    @Test
    fun sortingAndHidingGroupsChangeTheList() {
        PurchaseValidator.setFreebie(AppStart.app("NES")) // as a freebie tap does (tested below)
        val overview = overview("AMI", "NES")
        // Keeps only the AMI and NES rows, cut to their names, in list order.
        val names = { rows(overview).filter { it.startsWith("Amiibo|") || it.startsWith("NES|") }.map { it.substringBefore("|") } }
        assertEquals(listOf("Amiibo", "NES"), names())

        overview.findViewById<View>(R.id.sortingContainer).performClick()
        // The sort screen is started for a result; the test builds it from that intent itself and
        // hands its result code back.
        val sortRequest = shadowOf(overview).nextStartedActivityForResult
        val sort = AppStart.start(sortRequest.intent)
        tap(sort.window.decorView, OverviewSortActivityViewModel.SortMode.ReleaseYear.title(sort))
        assertTrue(sort.isFinishing)
        shadowOf(overview).receiveResult(sortRequest.intent, shadowOf(sort).resultCode, null)
        assertEquals(listOf("NES", "Amiibo"), names()) // 1985 before 2014

        val others = overview.getString(R.string.others)
        val downloads = overview.getString(R.string.availableForDownload)
        assertTrue(rows(overview).containsAll(listOf(others, downloads)))
        menu(overview, R.string.hideConsoles)
        val hideRequest = shadowOf(overview).nextStartedActivityForResult
        assertEquals(SettingsOverviewHideConsolesActivity::class.java.name, hideRequest.intent.component!!.className)
        val hide = AppStart.start(hideRequest.intent)
        listOf(others, downloads).forEach { title ->
            val row = find(hide.window.decorView) { it is TextView && it !is CompoundButton && it.text.toString() == title }!!.parent as View
            find(row) { it is CompoundButton }!!.performClick()
        }
        shadowOf(overview).receiveResult(hideRequest.intent, shadowOf(hide).resultCode, null)
        val rows = rows(overview)
        // Both sections are gone, and the order chosen before is kept.
        assertFalse(rows.contains(others) || rows.contains(downloads))
        assertEquals(listOf("NES", "Amiibo"), names())
    }

    @Test
    fun pieChartShowsTheTotals() {
        val ami = AppStart.app("AMI")
        val first = overview("AMI")
        content("AMI").take(3).forEach { own(it) }
        updateTotals(first)

        val overview = AppStart.launch() // a new overview reads the stored totals into its chart
        val title = overview.findViewById<TextView>(R.id.titleLabel)
        // Three owned games give a title of 3.
        assertEquals("3", title.text.toString())
        assertEquals(overview.getString(R.string.totalNumberOfGames), overview.findViewById<TextView>(R.id.subtitleLabel).text.toString())
        val chart = overview.findViewById<PieChart>(R.id.pieChart)
        val slices = { chart.data!!.dataSets[0].values.map { it.label to it.value } }
        // A single slice labelled AMI with the value 3.
        assertEquals(listOf("AMI" to 3f), slices())

        overview.findViewById<View>(R.id.toggleValue).performClick()
        assertEquals(overview.getString(R.string.totalValue), overview.findViewById<TextView>(R.id.subtitleLabel).text.toString())
        // In value mode the slice equals the stored total collection value.
        assertEquals(Preferences.lastTotalCollectionValue(ami)!!.toFloat(), slices()[0].second)
        assertTrue(slices()[0].second > 0f)
        overview.findViewById<View>(R.id.toggleCompletion).performClick()
        val total = Preferences.lastTotalGameCount(ami)!!
        // Completion shows the average percentage, round(300 / total) for 3 of total owned; a
        // total of 40, for example, gives 300 / 40 = 7.5, rounded to 8%.
        assertEquals("AVG - ${Math.round(300.0 / total)}%", title.text.toString())

        // a console with a low completion goes into the Others slice and still counts in the average
        PurchaseValidator.setFreebie(AppStart.app("NES"))
        val nes = AppStart.install("NES")
        Preferences.setLastOwnedGameCount(1, nes) // as "update totals" stores 1 of 1000 games owned
        Preferences.setLastTotalGameCount(1000, nes)
        val both = AppStart.launch()
        both.findViewById<View>(R.id.toggleCompletion).performClick()
        val labels = both.findViewById<PieChart>(R.id.pieChart).data!!.dataSets[0].values.map { it.label }
        // NES is shown under the Others label rather than its own.
        assertEquals(listOf("AMI", both.getString(R.string.others)), labels)
        // NES completes 1 / 1000 = 0.1%, and the average is (300 / total + 0.1) / 2 rounded, so
        // NES lowers it. With a total of 40 this is (7.5 + 0.1) / 2 = 3.8, shown as 4%.
        assertEquals("AVG - ${Math.round((300.0 / total + 0.1) / 2)}%", both.findViewById<TextView>(R.id.titleLabel).text.toString())
    }

    @Test
    fun widgetsFillFromTheServer() {
        AppStart.launch()
        // The fifth game is the owned one, which the spotlight is expected to show.
        val game = SessionManager.collectionManager(AppStart.install("AMI")).collection(CollectionType.ALLGAMES)[4]
        own(game)
        val overview = AppStart.launch() // the first list with a console has the widgets
        // Each lambda reads the session's cache for one widget and gives null until that widget's
        // model is there.
        val rgd = { SessionManager.rgdWidgetCache.content as? RetroGameDailyWidgetViewModel }
        val spotlight = { SessionManager.gameSpotlightCache.content as? GameSpotlightWidgetViewModel }
        val watch = { SessionManager.auctionWatchWidgetCache.content as? AuctionWatchWidgetViewModel }
        // Binds every cell, including the one holding the widgets.
        rows(overview)
        // Waits until all three widgets have finished loading.
        AppStart.idle(30) { rgd()?.loading == false && spotlight()?.showSpinner == false && watch()?.adapter != null }

        assertEquals("Opening a sealed copy of a classic", rgd()!!.items.first().text) // newest article first
        assertEquals(5, rgd()!!.items.size)
        assertEquals(game.name, spotlight()!!.game!!.name)
        assertFalse(spotlight()!!.showSpinner) // an owned game (none is wanted) gets its description as well
        val widgets = rows(overview).first { overview.getString(R.string.spotlight) in it }
        assertTrue(widgets, overview.getString(R.string.spotlight) + ": " + game.name in widgets)
        assertTrue(widgets, overview.getString(R.string.auctionWatch) in widgets)
    }

    @Test
    fun downloadingAConsoleAndClaimingTheFreebieOnce() {
        val overview = overview()
        val ami = AppStart.app("AMI")
        val nes = AppStart.app("NES")
        Preferences.setRequestedHiResCovers(true, ami) // as the cover settings' request does
        var rows = rows(overview)
        assertFalse(rows.contains(overview.getString(R.string.yourCollection)))
        tapConsole(overview, rows.indexOfFirst { it.startsWith("Amiibo|") })
        // The download is done once hi-res covers are marked present.
        AppStart.idle(30) { Preferences.hasHiResCovers(ami) }
        // Both the base and the extended archive were requested from StandInServer.
        assertTrue(StandInServer.calls.any { it.endsWith("AMIbase.zip") } && StandInServer.calls.any { it.endsWith("AMIextended.zip") })
        // The request flag is cleared once the covers are present.
        assertFalse(Preferences.requestedHiResCovers(ami))
        rows = rows(overview)
        // The your-collection header is two cells above the AMI row, so one cell lies between
        // them.
        assertEquals(overview.getString(R.string.yourCollection), rows[rows.indexOfFirst { it.startsWith("Amiibo|") } - 2])

        // Before the tap the freebie is still unused and NES is not accessible.
        assertTrue(PurchaseValidator.freebieAvailable() && !PurchaseValidator.accessible(nes))
        tapConsole(overview, rows.indexOfFirst { it.startsWith("NES|") }) // in the freebie section
        // Waits until both consoles are listed as available.
        AppStart.idle(30) { ami in CollectorAppDatasource.availableApps() && nes in CollectorAppDatasource.availableApps() }
        assertTrue(PurchaseValidator.isFreebie(nes))
        rows = rows(overview)
        // NES now sits above the Others section.
        assertTrue(rows.any { it.startsWith("NES|") } && rows.indexOfFirst { it.startsWith("NES|") } < rows.indexOf(overview.getString(R.string.others)))

        val snes = AppStart.app("SNES")
        PurchaseValidator.setFreebie(snes) // a second claim keeps the first
        assertTrue(PurchaseValidator.isFreebie(nes) && !PurchaseValidator.accessible(snes))
        // No console is offered as a freebie any more.
        assertTrue(CollectorAppDatasource.freebieApps().isEmpty())
    }

    @Test
    fun purchaseScreenOffersAndRestoreLeavesEverythingUnpaid() {
        val overview = overview()
        val nes = AppStart.app("NES")
        ActivityCoordinator.openPurchaseOverview(nes, overview) // as a purchasable console's tap does
        // Builds the purchase screen from the intent the application recorded.
        val purchase = AppStart.start(nextIntent()!!)
        AppStart.idle(5)
        val text = { id: Int -> purchase.findViewById<TextView>(id).text.toString() }
        assertTrue(text(R.id.allLabel), "NES" in text(R.id.allLabel))
        assertEquals(purchase.getString(R.string.unlockAll), text(R.id.allButton))
        assertEquals(purchase.getString(R.string.subscriptionDescription), text(R.id.subscriptionLabel))
        // The quote label begins with a double quote.
        assertTrue(text(R.id.quoteLabel).startsWith("\""))

        assertEquals(View.GONE, purchase.findViewById<View>(R.id.allContainer).visibility) // no price: billing is unavailable
        // Counts the shown dialogs that hold the unableToRestore text.
        val refusals = { dialogs().count { d -> find(d.window!!.decorView) { it is TextView && it.text.toString() == purchase.getString(R.string.unableToRestore) } != null } }
        // Restoring from the purchase screen and from the overview menu each add one refusal,
        // giving 2.
        tap(purchase.window.decorView, purchase.getString(R.string.restore))
        AppStart.idle(10) { refusals() == 1 }
        menu(overview, R.string.restorePurchases)
        AppStart.idle(10) { refusals() == 2 }
        assertEquals(2, refusals())
        // Nothing is unlocked, neither per console nor in full.
        assertTrue(Preferences.unlockedApps().isEmpty())
        assertFalse(PurchaseValidator.accessible(nes) || PurchaseValidator.fullUnlockActive() || Preferences.globalUnlockActive())
    }

    @Test
    fun customCollectionsStayBehindLoginAndFullUnlock() {
        val overview = overview()
        Preferences.setSyncUser("tester@example.com") // logged in as a login stores it
        Preferences.setSyncHash("hash")
        Preferences.setSyncDeviceId("AND-test")
        menu(overview, R.string.customCollection)
        // Even when logged in, the menu item leads to the purchase screen.
        assertEquals(PurchaseActivity::class.java.name, nextIntent()!!.component!!.className)
        ActivityCoordinator.openEditCustomConsole(overview, null, CollectorApp.CustomConsoleType.Book) // the cell's "add"
        assertEquals(PurchaseActivity::class.java.name, nextIntent()!!.component!!.className)
        // A book collection built in memory only, used to reach the edit path.
        val books = CollectorApp(CollectorAppSettings.from(CollectorAppType.NES), false, null, CollectorAppType.DUMMY, CollectorApp.CustomConsoleType.Book, listOf())
        ActivityCoordinator.openEditCustomConsole(overview, books, null) // an existing one's edit button: rename, retype, delete
        assertEquals(PurchaseActivity::class.java.name, nextIntent()!!.component!!.className)
        // Each of the three attempts started exactly one activity, and the queue is now empty.
        assertEquals(null, nextIntent())
    }

    @Test
    fun backupThenRestoreThroughTheBackupChannel() {
        val overview = overview("AMI")
        val ami = AppStart.app("AMI")
        val manager = SessionManager.collectionManager(ami)
        val game = manager.collection(CollectionType.ALLGAMES)[2]
        // Wanted is set in memory, and the wait confirms it has reached the database file.
        game.statW = true
        AppStart.idle(10) { amiRows("wanted = 1", game.mediaId) == 1 }
        assertEquals(1, amiRows("wanted = 1", game.mediaId))

        menu(overview, R.string.backupRestore)
        assertEquals(FlutterStandaloneActivity::class.java.name, nextIntent()!!.component!!.className)
        // Calls go straight into the Flutter engine's executor on the backup channel, as the Dart
        // side would send them.
        val channel = MethodChannel(FlutterStandaloneActivity.flutterEngine(overview).dartExecutor, "org.sydevio.fluttertalk.backupview")
        channel.invokeMethod("requestBackup", null)
        // The backup is written to backup.rgc in the cache directory.
        AppStart.idle(10) { File(overview.cacheDir, "backup.rgc").exists() }
        assertEquals(Intent.ACTION_CHOOSER, nextIntent()!!.action) // shared to be kept elsewhere
        // The backup is copied to external storage, where the restore chooser finds it.
        val kept = File(Environment.getExternalStorageDirectory(), "backup.rgc")
        kept.parentFile!!.mkdirs()
        File(overview.cacheDir, "backup.rgc").copyTo(kept, true)

        // Wanted is cleared, so the restore has something to bring back.
        game.statW = false
        AppStart.idle(10) { amiRows("wanted = 1", game.mediaId) == 0 }
        assertEquals(0, amiRows("wanted = 1", game.mediaId))
        channel.invokeMethod("requestRestore", null)
        AppStart.idle()
        // The restore shows a chooser dialog listing file names, and backup.rgc is picked by its
        // item.
        val chooser = dialogs().last()
        val list = find(chooser.window!!.decorView) { it is ListView } as ListView
        val i = (0 until list.adapter.count).first { list.adapter.getItem(it) == "backup.rgc" }
        list.performItemClick(null, i, i.toLong())
        AppStart.idle(5)

        // Reloads from the database so the check reads the restored state.
        SessionManager.markAsNeedingRefresh(ami)
        var done = false
        SessionManager.clearCollectionManagersNeedingRefresh { done = true }
        AppStart.idle(10) { done }
        assertTrue(SessionManager.collectionManager(ami).gameWith(game.mediaId)!!.statW)
    }

    /** Whether the Amiibo database file holds the game with this state (1) or not (0), read on a connection of its own. */
    private fun amiRows(state: String, mediaId: Int): Int = runCatching {
        SQLiteDatabase.openDatabase(app.getDatabasePath("amidb.sqlite").path, null, SQLiteDatabase.OPEN_READONLY)
            .use { it.rawQuery("SELECT * FROM games WHERE mediaid = ? AND $state", arrayOf(mediaId.toString())).use { c -> c.count } }
    }.getOrDefault(-1)

    @Test
    fun eachFlutterRouteOpensWithItsParametersAndItsCommunicatorAnswers() {
        val overview = overview("AMI")
        val ami = AppStart.app("AMI")
        val game = SessionManager.collectionManager(ami).collection(CollectionType.ALLGAMES)[0]
        val engine = FlutterStandaloneActivity.flutterEngine(overview)
        val routes = mutableListOf<String>()
        // Records the arguments of each message on the system channel as a route string.
        engine.dartExecutor.setMessageHandler("org.sydevio.fluttertalk.system") { call, _ -> routes.add(call.arguments as String) }
        fun open(route: String, action: () -> Unit): String {
            routes.clear()
            action()
            AppStart.idle(10) { routes.isNotEmpty() }
            val intent = nextIntent()!!
            assertEquals(FlutterStandaloneActivity::class.java.name, intent.component!!.className)
            assertTrue(routes.single(), routes.single().startsWith("rgc://$route?"))
            return routes.single()
        }
        // Sends a method on the channel org.sydevio.fluttertalk.<channel> into the engine, as the
        // Dart side would.
        fun call(channel: String, method: String, arguments: Any?) =
            MethodChannel(engine.dartExecutor, "org.sydevio.fluttertalk.$channel").invokeMethod(method, arguments)
        // Checks that requestUrl on the channel starts a view of that URL.
        fun opensUrl(channel: String) {
            call(channel, "requestUrl", "https://auctions.example/$channel")
            assertEquals("https://auctions.example/$channel", nextIntent()!!.dataString)
        }

        assertTrue("currency=" in open("shop") { ActivityCoordinator.openMarket(overview) })
        // Plus signs are turned into spaces before the version is matched.
        assertTrue("version=1.3.52" in open("contactview") { ActivityCoordinator.openContact(overview, null, ami) }.replace("+", " "))

        assertTrue("hideFromOverview=false" in open("retrogamedaily") { ActivityCoordinator.openRetroGameDaily(overview) })
        // The retrogamedaily channel's hideFromOverview call sets the preference that hides it.
        call("retrogamedaily", "hideFromOverview", null)
        assertTrue(Preferences.hideRetroGameDaily())

        assertTrue("json=" in open("auctionwatch") { ActivityCoordinator.openAuctionWatch(overview, false) })
        opensUrl("auctionwatch")
        assertTrue("console=Amiibo" in open("quickstart") { ActivityCoordinator.openQuickStart(ami, overview) })
        opensUrl("quickstart")
        val auctions = open("auctionoverview") { ActivityCoordinator.openAuctionsOverview(overview, mapOf("AMI" to listOf(game))) }
        // Decoded so the game name can be matched as plain text.
        assertTrue(auctions, "console0games=${game.name}" in android.net.Uri.decode(auctions))
        opensUrl("auctionoverview")

        var sorted: List<String>? = null
        val items = OverviewWidgetsViewModel(overview, OverviewWidgetsViewModel.Mode.Overview, AppIconDatasource(), null).sortingItems()
        assertTrue("json=" in open("sortinglist") {
            ActivityCoordinator.openFavoritesBarSorting(overview, SortingCommunicator(overview) { sorted = it }, SortingCommunicator.Identifier.OverviewWidgets, items)
        })
        // The answer is JSON in URL-safe Base64 without padding or line wraps; the communicator's
        // callback gets the identifiers in their new order.
        call("sortinglist", "didUpdateSortingList", android.util.Base64.encodeToString("{\"identifiers\":[\"1\",\"0\"]}".toByteArray(), android.util.Base64.NO_PADDING or android.util.Base64.NO_WRAP or android.util.Base64.URL_SAFE))
        assertEquals(listOf("1", "0"), sorted)

        var updated = false
        assertTrue("regions=" in open("gamequantity") { ActivityCoordinator.openGameQuantity(overview, game, ami) { updated = true } })
        // Sets the value 3, which is read back as the PAL region's game item; the callback runs as
        // well.
        call("gamequantity", "didUpdateQuantities", "region=2&item=0&value=3")
        assertTrue(updated)
        assertEquals(3, game.quantity(GameRegion.PAL, GameQuantity.Item.Game))

        routes.clear()
        // Checked by hand because this screen is built here, so that forceclose can be shown to
        // finish it.
        ActivityCoordinator.openReleaseYearOverview(overview)
        AppStart.idle(10) { routes.isNotEmpty() }
        assertTrue(routes.single().startsWith("rgc://releaseyear?json="))
        val flutter = AppStart.start(nextIntent()!!)
        call("releaseyear", "forceclose", null)
        assertTrue(flutter.isFinishing)
    }

    @Test
    fun helpDialogAndInternalBrowserOpen() {
        val overview = overview()
        menu(overview, R.string.helpAndInfo)
        val help = dialogWith(overview.getString(R.string.faq))
        tap(help.window!!.decorView, overview.getString(R.string.faq))
        val web = AppStart.start(nextIntent()!!) as WebActivity
        assertFalse(web.isFinishing)
        // The FAQ item opens the internal browser on the FAQ page.
        assertEquals("https://www.collector.example/faq.html", shadowOf(web.findViewById<android.webkit.WebView>(R.id.webView)).lastLoadedUrl)
        assertTrue(texts(web.window.decorView).contains("FAQ"))

        // with no browser on the device a link opens here, with back and forward and no browse button
        shadowOf(app).checkActivities(true)
        ActivityCoordinator.openUrl(overview, "https://www.collector.example/")
        val fallback = AppStart.start(nextIntent()!!) as WebActivity
        // Back and forward are shown, and the browse button is hidden.
        assertEquals(listOf(true, true, false), listOf(R.id.backButton, R.id.forwardButton, R.id.browseButton).map { fallback.findViewById<View>(it).isShown })
    }
}
