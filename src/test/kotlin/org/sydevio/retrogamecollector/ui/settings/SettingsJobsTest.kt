package org.sydevio.retrogamecollector.ui.settings

import android.view.View
import android.widget.GridView
import androidx.recyclerview.widget.RecyclerView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.sydevio.retrogamecollector.AppStart
import org.sydevio.retrogamecollector.R
import org.sydevio.retrogamecollector.coordinator.ActivityCoordinator
import org.sydevio.retrogamecollector.coordinator.SessionManager
import org.sydevio.retrogamecollector.standin.StandInServer
import org.sydevio.retrogamecollector.ui.collectionlist.CollectorContainerActivity

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class SettingsJobsTest {
    @After
    fun tearDown() {
        SessionManager.endCollectorAppSession(true)
        StandInServer.stop()
    }

    @Test
    fun eachSettingsRowOpensItsScreen() {
        val overview = AppStart.launch()
        val app = AppStart.install("AMI")
        val s = AppStart.tapPad(AppStart.openMore(app, overview), 5) as SettingsActivity
        val list = s.findViewById<RecyclerView>(R.id.recyclerView)
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY)); list.layout(0, 0, 720, 8000)
        // each row opens its screen, and each screen starts from the intent the row sent
        val opened = (0 until 13).map { list.getChildAt(it) }.map { row ->
            row.performClick()
            AppStart.idle()
            shadowOf(s).nextStartedActivity?.let { AppStart.start(it).javaClass.simpleName }
        }
        assertEquals(listOf(null, "SettingsThemeActivity", "SettingsBackgroundActivity", "SettingsCurrencyActivity",
            "SettingsCoverActivity", "SettingsRegionActivity", "SettingsGraphActivity", "SettingsExperimentsActivity", null,
            "SettingsWantedActivity", "SettingsCollectionRulesActivity", "SettingsExcludeActivity", null), opened.take(13))
    }
}
