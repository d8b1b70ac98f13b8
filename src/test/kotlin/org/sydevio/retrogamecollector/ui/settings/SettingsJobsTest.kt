/*
 * Tests that each settings screen changes the code that reads its value. openSettings installs
 * AMI, runs a setup block on the collection, and opens the collector screen. It then opens the
 * More tab and More pad item 5 to reach SettingsActivity, and keeps all three in lateinit fields.
 * So it must run before setting, subtitle, moreValue or listFragment are used. Helpers build
 * activities from the intents the shadows recorded, lay lists out at a fixed size so every row has
 * a view holder, and hand a sub-screen's result back to the list with receiveResult.
 */
package org.sydevio.retrogamecollector.ui.settings

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.CompoundButton
import android.widget.GridView
import android.widget.RadioGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import androidx.recyclerview.widget.RecyclerView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.sydevio.retrogamecollector.AppStart
import org.sydevio.retrogamecollector.R
import org.sydevio.retrogamecollector.tree
import org.sydevio.retrogamecollector.coordinator.ActivityCoordinator
import org.sydevio.retrogamecollector.coordinator.CollectionManager
import org.sydevio.retrogamecollector.coordinator.GlobalSessionManager
import org.sydevio.retrogamecollector.coordinator.Preferences
import org.sydevio.retrogamecollector.coordinator.SessionManager
import org.sydevio.retrogamecollector.datasource.ColorTheme
import org.sydevio.retrogamecollector.datasource.CollectorAppDatasource
import org.sydevio.retrogamecollector.model.CollectionType
import org.sydevio.retrogamecollector.model.CollectorApp
import org.sydevio.retrogamecollector.model.GameQuantity
import org.sydevio.retrogamecollector.model.GameRegion
import org.sydevio.retrogamecollector.standin.StandInServer
import org.sydevio.retrogamecollector.ui.collectionlist.CollectionListFragment
import org.sydevio.retrogamecollector.ui.collectionlist.CollectionListViewModel
import org.sydevio.retrogamecollector.ui.collectionlist.CollectorContainerActivity
import org.sydevio.retrogamecollector.ui.more.CollectionHistoryFragmentViewModel
import org.sydevio.retrogamecollector.ui.more.PGGaugeView

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class SettingsJobsTest {
    private lateinit var app: CollectorApp
    private lateinit var collector: ActivityController<CollectorContainerActivity>
    /**
     * The settings list. subtitle, setting and tapDialog all read it.
     */
    private lateinit var s: SettingsActivity

    @After
    fun tearDown() {
        SessionManager.endCollectorAppSession(true)
        StandInServer.stop()
    }

    private fun <T : Activity> build(intent: Intent): ActivityController<T> {
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(intent.component!!.className) as Class<T>
        // setup() takes the activity through create, start and resume, and visible() attaches its
        // window so that views can be clicked. Idling first lets posted work finish before the
        // controller is returned.
        return Robolectric.buildActivity(cls, intent).setup().visible().also { AppStart.idle() }
    }

    /** AMI's collector screen (its More tab) and the settings list opened from the More pad; [setup] runs on the collection first. */
    private fun openSettings(setup: CollectionManager.() -> Unit) {
        val overview = AppStart.launch()
        app = AppStart.install("AMI")
        // The setup block runs before the collector opens, so the screen's first values already
        // include the prepared games.
        SessionManager.collectionManager(app).setup()
        ActivityCoordinator.openCollector(app, overview)
        // nextStartedActivity takes the intent out of the shadow's queue, and the collector is
        // built from that intent by hand.
        collector = build(shadowOf(overview).nextStartedActivity)
        collector.get().findViewById<View>(R.id.moreContainer).performClick()
        AppStart.idle()
        val pad = collector.get().findViewById<GridView>(R.id.gridView)
        // Position 5 of the More pad's grid is the item that opens the settings list.
        pad.performItemClick(pad, 5, 0)
        s = build<SettingsActivity>(shadowOf(collector.get()).nextStartedActivity).get()
    }

    private fun CollectionManager.own(mediaId: Int) =
        gameWith(mediaId)!!.run { setQuantity(GameRegion.Default, GameQuantity.Item.Game, 1); notifyGameStateChange() }

    /** The laid-out row at [position] of a list. */
    private fun row(list: RecyclerView, position: Int): View {
        AppStart.idle()
        // An exact 720 by 8000 pixel size lays out every row, including rows 13 and 14 that later
        // tests use. Without it, findViewHolderForAdapterPosition returns null for unlaid rows and
        // the !! throws.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 720, 8000)
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    /**
     * A settings row shows its current value in its subtitle label, so assertions read that label.
     */
    private fun subtitle(position: Int) = row(s.findViewById(R.id.recyclerView), position).findViewById<TextView>(R.id.subtitleLabel).text.toString()

    /** The form element view of [screen]'s form row [position]. */
    private fun <V : View> form(screen: Activity, position: Int): V = row(screen.findViewById(R.id.formView), position).findViewById(R.id.formElementValue)

    /**
     * The segment index is the RadioGroup's child index; clicking that child checks it.
     */
    private fun tapSegment(screen: Activity, position: Int, segment: Int) = form<RadioGroup>(screen, position).getChildAt(segment).performClick()

    /**
     * Toggles the switch held by the given form row of the screen.
     */
    private fun tapSwitch(screen: Activity, position: Int) = form<CompoundButton>(screen, position).performClick()

    /** Taps settings row [position], lets [use] work the screen it opened, and hands that screen's result back to the list. */
    private fun setting(position: Int, use: (Activity) -> Unit) {
        row(s.findViewById(R.id.recyclerView), position).performClick()
        AppStart.idle()
        // The row starts its screen for a result, so the request is taken from the for-result
        // queue, not nextStartedActivity.
        val started = shadowOf(s).nextStartedActivityForResult
        // The sub-screen is built by hand from the recorded intent, because Robolectric does not
        // start it.
        val screen = build<Activity>(started.intent).get()
        use(screen)
        AppStart.idle()
        // The result code and intent the sub-screen set are passed back to the list under the
        // intent it was started with, so the list handles the result as if the screen had
        // finished.
        shadowOf(s).receiveResult(started.intent, shadowOf(screen).resultCode, shadowOf(screen).resultIntent)
        AppStart.idle()
    }


    /** The shown dialogs that hold a view with [text] (not SafetyChecker's: its OK ends the process). */
    private fun dialogsWith(text: String) = ShadowDialog.getShownDialogs().filter { it.isShowing && it.window!!.decorView.tree().any { v -> v is TextView && v.text.toString() == text } }

    /** Taps the button titled [title] in the latest shown dialog that shows [message] (or has such a button). */
    private fun tapDialog(title: Int, message: String = s.getString(title)) {
        AppStart.idle()
        // The dialog is found by message, which defaults to the button's own title, and the button
        // is matched by its title. last() picks the newest such dialog and throws
        // NoSuchElementException if there is none.
        dialogsWith(message).last().window!!.decorView.tree().first { it is Button && it.text == s.getString(title) }.performClick()
        AppStart.idle()
    }

    /**
     * The collector tags each list fragment with its CollectionType's string form.
     */
    private fun listFragment(type: CollectionType) = collector.get().supportFragmentManager.findFragmentByTag(type.toString()) as CollectionListFragment

    /**
     * Each More tab value view holds its own subtitle label, which shows the formatted value.
     */
    private fun moreValue(id: Int) = collector.get().findViewById<View>(id).findViewById<TextView>(R.id.subtitleLabel).text.toString()

    @Test
    fun eachSettingsRowOpensItsScreen() {
        val overview = AppStart.launch()
        val app = AppStart.install("AMI")
        // The AppStart helpers open the list here, so the fields stay unset and this local s hides
        // the field.
        val s = AppStart.tapPad(AppStart.openMore(app, overview), 5) as SettingsActivity
        val list = s.findViewById<RecyclerView>(R.id.recyclerView)
        // The list is laid out first so that getChildAt can return all 13 row views.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY)); list.layout(0, 0, 720, 8000)
        // each row opens its screen, and each screen starts from the intent the row sent
        val opened = (0 until 13).map { list.getChildAt(it) }.map { row ->
            row.performClick()
            AppStart.idle()
            // The result is null when a row starts nothing; otherwise the intent is started, which
            // shows the screen can be built from what the row sent.
            shadowOf(s).nextStartedActivity?.let { AppStart.start(it).javaClass.simpleName }
        }
        // Rows 0, 8 and 12 open no screen.
        assertEquals(listOf(null, "SettingsThemeActivity", "SettingsBackgroundActivity", "SettingsCurrencyActivity",
            "SettingsCoverActivity", "SettingsRegionActivity", "SettingsGraphActivity", "SettingsExperimentsActivity", null,
            "SettingsWantedActivity", "SettingsCollectionRulesActivity", "SettingsExcludeActivity", null), opened.take(13))
    }

    @Test
    fun displaySettingsReachTheCodeThatUsesThem() {
        openSettings { own(1) }
        // currency: the settings row and the More tab's values follow the chosen currency
        setting(3) { screen ->
            val list = screen.findViewById<RecyclerView>(R.id.formView)
            // The euro row is found by its text, so the test does not depend on the currency
            // order.
            val euro = (0 until list.adapter!!.itemCount).first { form<TextView>(screen, it).text.startsWith("EUR") }
            form<View>(screen, euro).performClick()
        }
        assertTrue(subtitle(3), subtitle(3).contains("EUR"))
        // Pausing and resuming the collector makes the More tab show the values again in the new
        // currency.
        collector.pause().resume()
        assertTrue(moreValue(R.id.primaryValuesView), moreValue(R.id.primaryValuesView).startsWith("€"))
        // background counter (hidden on the all-games list) and experiments (the barcode scanner's button shows)
        setting(2) { tapSwitch(it, 0) }
        // Row 7 is experiments: its first switch makes the scan button show.
        setting(7) { tapSwitch(it, 0) }
        collector.get().findViewById<View>(R.id.allGamesButton).performClick()
        AppStart.idle()
        // The all-games fragment exists only after its button was clicked, and requireView throws
        // if it has no view.
        val allGames = listFragment(CollectionType.ALLGAMES).requireView()
        assertEquals(View.INVISIBLE, allGames.findViewById<View>(R.id.backgroundCounterLabel).visibility)
        assertEquals(View.VISIBLE, allGames.findViewById<View>(R.id.scanButton).visibility)
        // cover: PAL covers first, so the list asks for high-res covers
        setting(4) { tapSwitch(it, 0) }
        // The cover choice is read back through the list view visualisation.
        assertTrue(CollectionListViewModel.Visualisation.ListView.requiresHighResCovers())
        // region: a PAL region gives the consoles their PAL names
        setting(5) { form<View>(it, 1).performClick() }
        assertTrue(subtitle(5), subtitle(5).contains("United Kingdom"))
        // The region's effect is read on another console's regional name.
        assertEquals("Mega Drive", AppStart.app("GEN").regionalName())
        // graph: the statistics chart plots the collection value
        setting(6) { tapSegment(it, 0, 1) }
        // A new statistics view model reads the graph choice from settings.
        assertEquals(s.getString(R.string.collectionValue), CollectionHistoryFragmentViewModel(s, app).graphDescription)
        // theme: dark and the chosen colour theme are applied when the list gets the result
        theme(1, ColorTheme.PocketGreen)
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        assertEquals(ColorTheme.PocketGreen, GlobalSessionManager.getColorTheme())
        // The default night mode is static AppCompat state, so it is put back to the defaults.
        theme(2, ColorTheme.Standard) // back to the defaults: the applied theme outlives the test
    }

    /**
     * Segment clicks on form row 0 pick the mode. Form row 1 opens a list dialog, where the item
     * is clicked by ordinal, so the dialog's order must match ColorTheme's declaration order.
     */
    private fun theme(segment: Int, colorTheme: ColorTheme) = setting(1) { screen ->
        tapSegment(screen, 0, segment)
        form<View>(screen, 1).performClick()
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(colorTheme.ordinal)
    }

    @Test
    fun collectionRulesExcludedListsAndWantedBasisReachTheStatistics() {
        openSettings {
            // Games 1 and 2 are owned and game 3 is wanted.
            own(1); own(2); gameWith(3)!!.statW = true
            addNewGameList("Loaned")
            // The list is found by name; single() throws unless exactly one list is called Loaned.
            addGameToList(lists.single { it.name == "Loaned" }.listId, gameWith(2)!!)
        }
        val gauge = collector.get().findViewById<PGGaugeView>(R.id.gaugeView)
        // Two owned games out of six before any rule changes.
        assertEquals(PGGaugeView.PGGaugeConfig(2, 6), gauge.config)
        // The secondary value before the wanted basis changes; with the sealed basis it becomes $
        // 40.
        assertEquals("$ 6", moreValue(R.id.secondaryValuesView))
        // wanted basis: wanted games are valued sealed
        setting(9) { tapSegment(it, 0, 3) }
        // collection rules: a game owned without its box no longer counts as owned
        setting(10) { tapSwitch(it, 2) }
        // excluded lists: the games on an excluded list leave the console's totals
        setting(11) { tapSwitch(it, 0) } // its one list, "Loaned"
        // Pause and resume make the More tab and gauge read the statistics again.
        collector.pause().resume()
        // Game 2 leaves the total (6 becomes 5), and neither owned game counts, because both were
        // owned without a box.
        assertEquals(PGGaugeView.PGGaugeConfig(0, 5), gauge.config) // owned by the rules, total by the excluded list
        assertEquals("$ 40", moreValue(R.id.secondaryValuesView))
    }

    @Test
    fun priceUpdateAndMaintenanceActions() {
        // Row 13 is the price update row and row 14 is maintenance.
        openSettings { own(1) }
        // price update now: prices come from the stand-in and the row shows the update's date
        assertTrue(subtitle(13), subtitle(13).contains(s.getString(R.string.never)))
        row(s.findViewById(R.id.recyclerView), 13).performClick()
        AppStart.idle(30) { dialogsWith(s.getString(R.string.priceRarityUpdateSuccess)).isNotEmpty() }
        tapDialog(R.string.ok, s.getString(R.string.priceRarityUpdateSuccess))
        // After the update the subtitle no longer says never.
        assertFalse(subtitle(13), subtitle(13).contains(s.getString(R.string.never)))
        // maintenance: each button runs its action once confirmed
        var overviews = 0
        // Each run clicks a maintenance form row, then confirms with the Yes dialog, or only idles
        // for the diagnostic export, which asks nothing.
        setting(14) { screen ->
            fun run(button: Int, confirm: Boolean = true) {
                form<View>(screen, button).performClick()
                if (confirm) tapDialog(R.string.yes) else AppStart.idle()
            }
            run(2) // covers are downloaded again
            // After the cover download the console is listed as downloadable.
            assertTrue(CollectorAppDatasource.downloadableApps().contains(app))
            run(3) // resources are removed
            assertFalse(app.installed())
            run(1) // DB maintenance
            run(0) // factory reset
            // The factory reset clears the console's last price sync date.
            assertEquals(null, Preferences.lastPricingSyncDate(app))
            // Drains every recorded start and counts those of the overview screen; four are
            // expected, one for each confirmed action. Draining also makes the next start read the
            // export's chooser.
            generateSequence { shadowOf(screen).nextStartedActivity }.forEach { if (it.component?.className?.endsWith("OverviewActivity") == true) overviews++ }
            run(4, confirm = false) // diagnostic export
            val share = shadowOf(screen).nextStartedActivity
            // The diagnostic export is shared through a chooser intent.
            assertEquals(Intent.ACTION_CHOOSER, share.action)
        }
        assertEquals(4, overviews)
        // A new session shows that the reset reached stored data: the game owned at setup is gone.
        SessionManager.endCollectorAppSession(true)
        assertTrue(SessionManager.collectionManager(app).collection(CollectionType.COLLECTION).isEmpty())
    }
}
