/*
 * Tests the trophy room and the budget tracker, reached through More pad items 0 and 2.
 * openFromPad installs AMI and keeps its all-games list in games. It runs the prepare block before
 * the collector opens, so each screen starts with that data. The trophy room test reads shelf
 * names from a laid-out list, switches the sort, and checks the shared image file. The budget test
 * saves two transactions through the edit view model, then checks the chart's data sets, the
 * transaction list and the CSV export.
 */
package org.sydevio.retrogamecollector.ui.trophyroom

import android.content.Intent
import android.view.View
import android.widget.GridView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.sydevio.retrogamecollector.AppStart
import org.sydevio.retrogamecollector.R
import org.sydevio.retrogamecollector.coordinator.ActivityCoordinator
import org.sydevio.retrogamecollector.coordinator.SessionManager
import org.sydevio.retrogamecollector.model.CollectionType
import org.sydevio.retrogamecollector.model.CollectorApp
import org.sydevio.retrogamecollector.model.Game
import org.sydevio.retrogamecollector.model.GameQuantity
import org.sydevio.retrogamecollector.model.GameRegion
import org.sydevio.retrogamecollector.standin.StandInServer
import org.sydevio.retrogamecollector.ui.budgettracker.BudgetTrackerActivity
import org.sydevio.retrogamecollector.ui.budgettracker.GameBudgetTrackerEditActivityViewModel
import org.sydevio.retrogamecollector.ui.collectionlist.CollectorContainerActivity
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class TrophyRoomAndBudgetJobsTest {
    private lateinit var app: CollectorApp
    private lateinit var games: List<Game>

    @After
    fun tearDown() {
        SessionManager.endCollectorAppSession(true)
        StandInServer.stop()
    }

    /** From the start to the More tab's pad, with [prepare] run on the console's games first; taps pad button [index]. */
    private fun openFromPad(index: Int, prepare: () -> Unit): android.app.Activity {
        val overview = AppStart.launch()
        app = AppStart.install("AMI")
        // The games are read before prepare, so prepare can change them and the test can use their
        // names as expected values.
        games = SessionManager.collectionManager(app).collection(CollectionType.ALLGAMES)
        prepare()
        return AppStart.tapPad(AppStart.openMore(app, overview), index)!!
    }

    private fun shelfNames(room: TrophyRoomActivity): List<String> {
        val shelves = room.findViewById<RecyclerView>(R.id.shelfView)
        // Measuring with unspecified specs and laying out at 1080 by 5000 makes the list create
        // its shelf row views.
        shelves.measure(0, 0); shelves.layout(0, 0, 1080, 5000)
        return (0 until shelves.childCount).flatMap { i ->
            val row = shelves.getChildAt(i).findViewById<LinearLayout>(R.id.shelfContainer) ?: return@flatMap listOf<String>()
            (0 until row.childCount).map { row.getChildAt(it).findViewById<TextView>(R.id.nameLabel).text?.toString() ?: "" }
        }.filter { it.isNotEmpty() }
    }

    @Test
    fun trophyRoomShelvesSortAndShare() {
        // The first two games get one copy each and the third gets three.
        val room = openFromPad(0) { games.take(3).forEachIndexed { i, g -> g.setQuantity(GameRegion.Default, GameQuantity.Item.Game, if (i == 2) 3 else 1) } }
            as TrophyRoomActivity
        // rarest first, then by owned value (the third game is owned three times)
        assertEquals(games.take(3).map { it.name }, shelfNames(room))
        room.findViewById<View>(R.id.segmentMostValuable).performClick()
        // Sorted by value, the third game, which has three copies, comes first, followed by the
        // first and then the second.
        assertEquals(listOf(2, 0, 1).map { games[it].name }, shelfNames(room))
        room.findViewById<View>(R.id.socialMediaButton).performClick()
        val share = shadowOf(room).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, share.action)
        // Sharing writes the image to the cache directory before the chooser starts.
        val png = File(room.cacheDir, "trophyroom.png").readBytes()
        // Bytes 1 to 3 of a PNG file's signature are the ASCII letters PNG.
        assertEquals("PNG", String(png, 1, 3))
    }

    @Test
    fun budgetTrackerChartListAndCsv() {
        val tracker = openFromPad(2) {
            // Two transactions of one unit each, 15.0 and 7.5, that differ in their last flag;
            // they are saved before the tracker opens.
            GameBudgetTrackerEditActivityViewModel(RuntimeEnvironment.getApplication(), games[0], null, app).saveTransaction(1, 15.0, "first", true)
            GameBudgetTrackerEditActivityViewModel(RuntimeEnvironment.getApplication(), games[1], null, app).saveTransaction(1, 7.5, "sold", false)
        } as BudgetTrackerActivity
        // Waits until the tracker has set its list adapter, which shows its data has loaded.
        AppStart.idle(5) { tracker.findViewById<RecyclerView>(R.id.recyclerView).adapter != null }
        val chart = tracker.findViewById<com.github.mikephil.charting.charts.BarChart>(R.id.barChart)
        // The chart holds two data sets with one bar each: 7.5 in the first and 15 in the second.
        assertEquals(listOf(listOf(7.5f), listOf(15f)), chart.data!!.dataSets.map { it.values.map { e -> e.y } })
        assertTrue(tracker.findViewById<RecyclerView>(R.id.recyclerView).adapter!!.itemCount > 0)
        // The right icon exports the CSV file and shares it through a chooser.
        tracker.findViewById<View>(R.id.rightIconButton).performClick()
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(tracker).nextStartedActivity.action)
        val csv = File(tracker.cacheDir, "export.csv").readLines()
        println("CSV $csv")
        // Three lines for two saved transactions, which is one line more than the transactions.
        assertEquals(3, csv.size)
        assertTrue(csv.any { games[0].name in it } && csv.any { "sold" in it })
    }
}
