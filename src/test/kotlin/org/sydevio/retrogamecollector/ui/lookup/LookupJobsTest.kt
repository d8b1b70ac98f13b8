/*
 * Drives a book lookup from start to finish under Robolectric. It launches the app and creates a
 * custom book collection, then opens the lookup screen for that collection and types a term. It
 * lets the search's typing delay pass and waits for results, then adds the single result and
 * confirms. Last, it polls until the new entry has a custom cover. Teardown ends the collector
 * session and stops StandInServer, so no state carries over to the next test.
 */
package org.sydevio.retrogamecollector.ui.lookup

import android.widget.EditText
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.sydevio.retrogamecollector.AppStart
import org.sydevio.retrogamecollector.R
import org.sydevio.retrogamecollector.coordinator.ActivityCoordinator
import org.sydevio.retrogamecollector.coordinator.SessionManager
import org.sydevio.retrogamecollector.datasource.CoversDatasource
import org.sydevio.retrogamecollector.model.CollectionType
import org.sydevio.retrogamecollector.model.CollectorApp
import org.sydevio.retrogamecollector.standin.StandInServer
import org.sydevio.retrogamecollector.util.objectFor

/** Job 19: a book looked up online by a typed term and added, with its cover, to a custom collection. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class LookupJobsTest {
    @After
    fun tearDown() {
        SessionManager.endCollectorAppSession(true)
        StandInServer.stop()
    }

    @Test
    fun bookFoundAndAddedWithCover() {
        val overview = AppStart.launch()
        val books = AppStart.customCollection(overview, CollectorApp.CustomConsoleType.Book, "Game Books")

        ActivityCoordinator.openLookup(overview, books)
        val lookup = AppStart.next(overview) as LookupActivity
        val model = lookup.intent.objectFor(LookupActivity.inputViewModel) as LookupViewModel
        lookup.findViewById<EditText>(R.id.searchField).setText("doom")
        // Idling for 800 ms rather than exactly 700 ms leaves a margin, so the delayed search has
        // surely fired before polling starts.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(800)) // the search waits 700 ms for more typing
        // Both conditions are needed: an empty list, or one that still holds the searching
        // indicator, means the results have not arrived yet.
        AppStart.idle(10) { model.cellTypes.isNotEmpty() && model.cellTypes.none { it is LookupViewModel.CellType.SearchingIndicator } }
        // The cast assumes every remaining cell is a SearchResult; any other cell type fails the
        // test with a ClassCastException.
        val results = model.cellTypes.map { (it as LookupViewModel.CellType.SearchResult).viewModel }
        assertEquals(listOf("Masters of Doom"), results.map { it.title })

        lookup.didAddContent(results[0].lookupResult)
        // Adding asks for confirmation first, so the entry is saved only after the yes button in
        // that dialog is tapped.
        AppStart.tapDialog(lookup.getString(R.string.yes))
        val manager = SessionManager.collectionManager(books)
        val book = manager.collection(CollectionType.ALLGAMES).first { it.name == "Masters of Doom" }
        // The cover is set after the book is stored, so it is polled for with AppStart.idle before
        // the final assertion.
        AppStart.idle(10) { CoversDatasource(book, books).hasCustomCover() }
        assertTrue(CoversDatasource(book, books).hasCustomCover())
    }
}
