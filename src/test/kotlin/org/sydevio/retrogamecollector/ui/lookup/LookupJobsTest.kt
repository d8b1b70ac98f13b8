package org.sydevio.retrogamecollector.ui.lookup

import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.sydevio.retrogamecollector.AppStart
import org.sydevio.retrogamecollector.R
import org.sydevio.retrogamecollector.coordinator.ActivityCoordinator
import org.sydevio.retrogamecollector.coordinator.LoginCoordinator
import org.sydevio.retrogamecollector.coordinator.Preferences
import org.sydevio.retrogamecollector.coordinator.SessionManager
import org.sydevio.retrogamecollector.datasource.CollectorAppDatasource
import org.sydevio.retrogamecollector.datasource.CoversDatasource
import org.sydevio.retrogamecollector.model.BundleType
import org.sydevio.retrogamecollector.model.CollectionType
import org.sydevio.retrogamecollector.model.CollectorApp
import org.sydevio.retrogamecollector.standin.StandInServer
import org.sydevio.retrogamecollector.ui.overview.CustomConsoleConfigActivityViewModel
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

    private fun press(text: String) {
        AppStart.idle()
        fun find(v: android.view.View): Button? = (v as? Button)?.takeIf { it.text == text }
            ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        find(ShadowDialog.getLatestDialog().window!!.decorView)!!.performClick()
        AppStart.idle()
    }

    @Test
    fun bookFoundAndAddedWithCover() {
        val overview = AppStart.launch()
        // custom collections need login and the full unlock: log in at the stand-in, record the bundle as a purchase does
        LoginCoordinator.logonRegisterWith("reader@example.com", "secret", overview, null, {}, {})
        AppStart.idle(10) { LoginCoordinator.userLoggedIn() }
        Preferences.setUnlockedApps(Preferences.unlockedApps() + BundleType.Full.identifier())
        val config = CustomConsoleConfigActivityViewModel(overview, null, CollectorApp.CustomConsoleType.Book)
        config.didUpdate(0, "Game Books", {}, {})
        var saved = false
        config.validateAndSave({}) { saved = it == null }
        AppStart.idle(10) { saved }
        val books = CollectorAppDatasource.allApps.first { it.customConsoleType == CollectorApp.CustomConsoleType.Book }

        ActivityCoordinator.openLookup(overview, books)
        val lookup = AppStart.next(overview) as LookupActivity
        val model = lookup.intent.objectFor(LookupActivity.inputViewModel) as LookupViewModel
        lookup.findViewById<EditText>(R.id.searchField).setText("doom")
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(800)) // the search waits 700 ms for more typing
        AppStart.idle(10) { model.cellTypes.isNotEmpty() && model.cellTypes.none { it is LookupViewModel.CellType.SearchingIndicator } }
        val results = model.cellTypes.map { (it as LookupViewModel.CellType.SearchResult).viewModel }
        assertEquals(listOf("Masters of Doom"), results.map { it.title })

        lookup.didAddContent(results[0].lookupResult)
        press(lookup.getString(R.string.yes))
        val manager = SessionManager.collectionManager(books)
        val book = manager.collection(CollectionType.ALLGAMES).first { it.name == "Masters of Doom" }
        AppStart.idle(10) { CoversDatasource(book, books).hasCustomCover() }
        assertTrue(CoversDatasource(book, books).hasCustomCover())
    }
}
