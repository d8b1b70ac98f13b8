/*
 * Drives the barcode scanner screen without a camera. It launches the app, installs the AMI
 * console, waits for the forced reference update to report success, then opens the scanner and
 * waits until the screen has its barcode database file and has hidden its progress bar. Decoded
 * codes go straight into the view model's didScan. The view model's rows are flattened into
 * strings so that the order of results can be asserted. A quick add through the toggle popup must
 * then mark game 4001 as owned in the console's collection manager.
 */
package org.sydevio.retrogamecollector.ui.scanner

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.sydevio.retrogamecollector.AppStart
import org.sydevio.retrogamecollector.coordinator.ActivityCoordinator
import org.sydevio.retrogamecollector.coordinator.SessionManager
import org.sydevio.retrogamecollector.standin.StandInServer
import java.io.File

/**
 * Job 20: the barcode scanner from a decoded barcode on (the camera gives no frames here): bardata.sqlite downloaded
 * by the screen, exact, fuzzy and no matches, quick add.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class BarcodeScannerJobsTest {
    @After
    fun tearDown() {
        SessionManager.endCollectorAppSession(true)
        StandInServer.stop()
    }

    @Test
    fun scannedCodesMatchAndQuickAddMarksThem() {
        val overview = AppStart.launch()
        val ami = AppStart.install("AMI")
        var imported = false // the content update on start imports the console's reference games (ids of bardata.sqlite)
        // The callback sets the flag to the Boolean the update reports, and the next line waits
        // until that value is true.
        SessionManager.collectionManager(ami).updateReferenceDB(forceUpdate = true) { imported = it }
        AppStart.idle(20) { imported }
        ActivityCoordinator.openBarcodeScanner(overview, ami)
        val scanner = AppStart.next(overview) as BarcodeScannerActivity
        // The view model is a private field, so it is read by reflection; renaming the field makes
        // getDeclaredField throw.
        val model = BarcodeScannerActivity::class.java.getDeclaredField("viewModel").apply { isAccessible = true }.get(scanner) as BarcodeScannerViewModel
        val db = File(scanner.filesDir, BarcodeDatasource.databaseName)
        // Both conditions must hold: the database file exists under filesDir and the progress bar
        // is GONE, which shows the screen has finished loading.
        AppStart.idle(20) { db.exists() && scanner.findViewById<android.view.View>(org.sydevio.retrogamecollector.R.id.progressBar).visibility == android.view.View.GONE }
        assertTrue(db.exists())

        // what the analyzer hands on for each decoded code: an AMI game, a title in bardata.sqlite, a title only the
        // online lookup knows, an unknown code
        listOf("045496892616", "045496630201", "045496630300", "999999999999").forEach { model.didScan(it) }
        // Each row becomes a header title, "game <mediaId>" or a status name, which gives one
        // comparable list for every cell type.
        fun cells() = (0 until model.numberOfRows()).map {
            when (val c = model.cellTypeAt(it)) {
                is BarcodeScannerViewModel.CellType.Header -> c.title
                is BarcodeScannerViewModel.CellType.Game -> "game " + c.viewModel.game.mediaId
                is BarcodeScannerViewModel.CellType.Status -> c.statusType.name
            }
        }
        // Waits until no Searching status row is left, which means every lookup has finished.
        AppStart.idle(20) { "Searching" !in cells() }
        val cells = cells()
        // The newest scan comes first: the unknown code gives its header and NoMatchesFound, and
        // the online-only title gives a "possible matches" header followed by a game row.
        assertEquals(listOf("999999999999:", "NoMatchesFound", "045496630300: (possible matches)"), cells.take(3))
        assertTrue(cells[3].startsWith("game "))
        assertTrue("045496630201: (possible matches)" in cells)
        // The first code scanned sits at the end with a plain header, which marks an exact match,
        // and game 4001.
        assertEquals(listOf("045496892616:", "game 4001"), cells.takeLast(2))

        // Only the popup entry with identifier 0 is set active before the toggles are handed back.
        model.didAddToggles(model.togglePopupEntries().onEach { it.active = it.identifier == 0 })
        // The game is looked up again through the collection manager, so the assertion sees the
        // manager's state.
        val game = SessionManager.collectionManager(ami).gameWith(4001)!!
        assertTrue(game.hasGame())
    }
}
