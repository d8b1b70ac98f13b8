/*
 * Checks the More screen of an Amiibo collection: the statistics it draws from a few owned and
 * wanted games, and the screens its button pad opens. The test sets quantities and wanted directly
 * on the loaded games before AppStart.openMore opens the screen, then reads its views. tearDown
 * ends the session and stops StandInServer after each test.
 */
package org.sydevio.retrogamecollector.ui.more

import android.view.View
import android.view.ViewGroup
import android.widget.GridView
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.RuntimeEnvironment
import org.sydevio.retrogamecollector.model.CollectionType
import org.sydevio.retrogamecollector.model.GameQuantity
import org.sydevio.retrogamecollector.model.GameRegion
import org.sydevio.retrogamecollector.AppStart
import org.sydevio.retrogamecollector.R
import org.sydevio.retrogamecollector.coordinator.ActivityCoordinator
import org.sydevio.retrogamecollector.coordinator.SessionManager
import org.sydevio.retrogamecollector.standin.StandInServer
import org.sydevio.retrogamecollector.ui.collectionlist.CollectorContainerActivity

/**
 * A fixed screen size and density give the layouts and the pad grid the same shape on each run.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class MoreJobsTest {
    @After
    fun tearDown() {
        SessionManager.endCollectorAppSession(true)
        StandInServer.stop()
    }

    private fun grid(c: CollectorContainerActivity) = c.findViewById<GridView>(R.id.gridView)
    private fun text(root: View, id: Int) = root.findViewById<TextView>(id).text.toString()

    @Test
    fun statisticsAndPad() {
        val overview = AppStart.launch()
        val app = AppStart.install("AMI")
        val games = SessionManager.collectionManager(app).collection(CollectionType.ALLGAMES)
        // The first two games are owned and the third is wanted, so the gauge and the owned count
        // show 2 and the wanted count shows 1.
        games.take(2).forEach { it.setQuantity(GameRegion.Default, GameQuantity.Item.Game, 1) }
        games[2].statW = true
        val c = AppStart.openMore(app, overview)
        // gauge, values by category and top games from the console's data
        assertEquals(2, c.findViewById<PGGaugeView>(R.id.gaugeView).config.value)
        val primary = c.findViewById<View>(R.id.primaryValuesView)
        assertEquals("2", text(primary, R.id.countLabel))
        // The totals come from the console's price data: $ 21 for the two owned games and $ 6 for
        // the wanted one.
        assertEquals("$ 21", text(primary, R.id.subtitleLabel))
        val wanted = c.findViewById<View>(R.id.secondaryValuesView)
        assertEquals("1" to "$ 6", text(wanted, R.id.countLabel) to text(wanted, R.id.subtitleLabel))
        assertEquals("2", text(c.findViewById(R.id.gameValuesView), R.id.countLabel))
        val graph = c.findViewById<com.github.mikephil.charting.charts.LineChart>(R.id.lineChart)
        assertTrue(graph.data!!.dataSets.single().values.isNotEmpty())
        // the pad opens each of its screens (help shows a dialog, the spacer nothing)
        val pad = grid(c)
        // Each pad cell is clicked in turn. The started activity is taken from the screen, or from
        // the application if the screen started none, and cut to its simple class name; null means
        // nothing was started.
        val opened = (0 until pad.adapter.count).map { i ->
            pad.performItemClick(pad, i, 0)
            AppStart.idle()
            (shadowOf(c).nextStartedActivity ?: shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity)?.component?.className?.substringAfterLast('.')
        }
        assertEquals(listOf("TrophyRoomActivity", "WelcomeActivity", "BudgetTrackerActivity", "OverviewActivity", null,
            "SettingsActivity", "WebActivity", null, "AddCustomGameActivity"), opened)
        // a cell the grid hands back for another position shows that position's button
        val recycled = pad.adapter.getView(1, pad.adapter.getView(0, null, pad), pad)
        assertEquals((pad.adapter.getItem(1) as ButtonPadAdapter.ButtonPadItem).text, text(recycled, R.id.descriptionLabel))
    }
}
