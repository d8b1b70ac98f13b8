/*
 * Installs two consoles, marks owned and wanted games, and opens GlobalListActivity through
 * ActivityCoordinator as the overview does. The checks read the rows that its GlobalListViewModel
 * builds. rows() takes the view model from the activity's Intent and asks for its cells until none
 * is a status row. Each cell becomes name@console, #header or "..." plus status text for
 * comparison. The filter screen's result is handed back by hand, export is checked through the CSV
 * it writes, and the search opens a second list screen.
 */
package org.sydevio.retrogamecollector.ui.globallist

import android.app.Activity
import android.view.View
import android.widget.ListView
import androidx.recyclerview.widget.RecyclerView
import com.seldato.kformmaster.databinding.FormElementSwitchBinding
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
import org.sydevio.retrogamecollector.datasource.PurchaseValidator
import org.sydevio.retrogamecollector.model.CollectionType
import org.sydevio.retrogamecollector.model.GameQuantity
import org.sydevio.retrogamecollector.model.GameRegion
import org.sydevio.retrogamecollector.standin.StandInServer
import org.sydevio.retrogamecollector.ui.components.PopupMenu
import org.sydevio.retrogamecollector.util.objectFor
import java.io.File
import java.time.Duration

/** Job 18: the global list, search across consoles, its filter screen and export, opened as the overview opens them. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class GlobalListJobsTest {
    @After
    fun tearDown() {
        SessionManager.endCollectorAppSession(true)
        StandInServer.stop()
    }

    /** The rows the screen's view model builds once its search has finished (no status row left). */
    private fun rows(list: GlobalListActivity): List<String> {
        // The screen's view model travels in its Intent under inputViewModel; objectFor gets it
        // back, so its cells can be requested directly.
        val model = list.intent.objectFor(GlobalListActivity.inputViewModel) as GlobalListViewModel
        var rows: List<GlobalListViewModel.CellType>? = null
        AppStart.idle(20) {
            // cellTypes answers through a callback, so each round requests the cells and idles
            // until they arrive. It ends only when the rows are non-empty and none is a STATUS
            // row, which marks a search still running.
            model.cellTypes { cells, _, _ -> rows = cells }
            AppStart.idle(1) { rows != null }
            rows?.let { r -> r.isNotEmpty() && r.none { it is GlobalListViewModel.CellType.STATUS } } ?: false
        }
        // !! fails if no answer arrived within the rounds of polling.
        return rows!!.map {
            // Each cell kind gets its own prefix or form, so a header can't be mistaken for a game
            // row: a game becomes name@identifier, a header #title.
            when (it) {
                is GlobalListViewModel.CellType.GAME -> it.viewModel.game.name + "@" + it.viewModel.collectorApp.identifier
                is GlobalListViewModel.CellType.CONSOLEHEADER -> "#" + it.viewModel.title
                is GlobalListViewModel.CellType.STATUS -> "..." + it.title
            }
        }
    }

    /** Opens the screen's menu from its navigation bar and taps the item with this title. */
    private fun menu(list: GlobalListActivity, title: String) {
        // This menu opens from the navigation bar's left icon, and the popup's content view is the
        // ListView itself, so it is cast directly.
        list.findViewById<View>(R.id.leftIconButton).performClick()
        AppStart.idle()
        val popup = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView as ListView
        // first throws when no item has this title, so a renamed string fails the test here.
        val i = (0 until popup.adapter.count).first { (popup.adapter.getItem(it) as PopupMenu.PopupItem).title == title }
        popup.performItemClick(popup.adapter.getView(i, null, popup), i, i.toLong())
        AppStart.idle()
    }

    @Test
    fun ownedWantedSearchFilterAndExport() {
        val overview = AppStart.launch()
        val ami = AppStart.install("AMI")
        PurchaseValidator.setFreebie(AppStart.app("NES")) // the one freebie console, claimed as the overview claims it
        val card = AppStart.install("NES")
        val amiGames = SessionManager.collectionManager(ami).collection(CollectionType.ALLGAMES)
        val cardGames = SessionManager.collectionManager(card).collection(CollectionType.ALLGAMES)
        // Index 0 of each console is owned, twice on the first console and so a duplicate, once on
        // the second; index 1 of each is wanted. The filter, Wanted and export assertions depend
        // on this split.
        amiGames[0].setQuantity(GameRegion.Default, GameQuantity.Item.Game, 2)
        cardGames[0].setQuantity(GameRegion.Default, GameQuantity.Item.Game, 1)
        amiGames[1].statW = true
        cardGames[1].statW = true

        // owned games of both consoles, as the overview's "collection" button opens them
        ActivityCoordinator.openGlobalList(overview, GlobalListViewModel.ListType.Owned, null)
        val list = AppStart.next(overview) as GlobalListActivity
        val owned = rows(list)
        // Compared as a set, so the order of the console groups doesn't matter.
        assertEquals(setOf("${amiGames[0].name}@AMI", "${cardGames[0].name}@NES"), owned.toSet())

        // the filter screen: a switch in its form reaches its view model, saving narrows the list to duplicates
        menu(list, list.getString(R.string.filter))
        // The filter screen is started for a result; its Intent is taken off the shadow and the
        // screen is built from it.
        val request = shadowOf(list).nextStartedActivityForResult
        val filterScreen = AppStart.start(request.intent) as GlobalFilterActivity
        val form = filterScreen.findViewById<RecyclerView>(R.id.formView)
        // Laid out by hand so row 0 of the form is bound and can be found.
        form.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        form.layout(0, 0, 1000, 4000)
        // Row 0 of the form is a switch; flipping it and saving finishes the screen, as the next
        // assertion checks.
        FormElementSwitchBinding.bind(form.findViewHolderForAdapterPosition(0)!!.itemView).formElementValue.performClick()
        filterScreen.findViewById<View>(R.id.rightButton).performClick()
        assertTrue(filterScreen.isFinishing)
        // The result is handed back by hand; then only the game owned twice, the duplicate, stays
        // in the list.
        shadowOf(list).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(filterScreen).resultIntent)
        assertEquals(listOf("${amiGames[0].name}@AMI"), rows(list))

        // export writes the listed games as CSV (the menu opens again 700 ms after it closed)
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(700))
        // Deleting the file first means the check below sees only the file this export writes.
        val csv = File(list.cacheDir, "export.csv")
        csv.delete()
        menu(list, list.getString(R.string.export))
        AppStart.idle(5) { csv.exists() && csv.length() > 0 }
        // Only the listed game's name is looked for in the CSV, not its columns or layout.
        assertTrue(csv.readText().contains(amiGames[0].name))

        // the Wanted tab
        list.findViewById<View>(R.id.wantedContainer).performClick()
        // The Wanted tab lists the game at index 1 of each console.
        assertEquals(setOf("${amiGames[1].name}@AMI", "${cardGames[1].name}@NES"), rows(list).toSet())

        // a search across consoles by name, grouped by console, as the overview's search field starts it
        ActivityCoordinator.openGlobalSearch(overview, amiGames[2].name.take(4))
        // The query is the first four characters of the third game's name; the search screen is
        // the overview's next started screen.
        val search = AppStart.next(overview) as GlobalListActivity
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(600)) // the search waits 500 ms for more typing
        val found = rows(search)
        // Results are grouped by console, so the first row is the first console's header, its
        // regional name with the # prefix, and the searched game is among the rows.
        assertEquals("#" + ami.regionalName(), found[0])
        assertTrue("${amiGames[2].name}@AMI" in found)
    }
}
