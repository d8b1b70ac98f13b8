package org.sydevio.retrogamecollector.ui.welcome

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.GridView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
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
import org.sydevio.retrogamecollector.coordinator.LoginCoordinator
import org.sydevio.retrogamecollector.coordinator.SessionManager
import org.sydevio.retrogamecollector.standin.StandInServer
import org.sydevio.retrogamecollector.ui.collectionlist.CollectorContainerActivity
import org.sydevio.retrogamecollector.coordinator.Preferences

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class WelcomeAccountSyncJobsTest {
    @After
    fun tearDown() {
        SessionManager.endCollectorAppSession(true)
        StandInServer.stop()
    }

    private fun openPad(index: Int): Pair<CollectorContainerActivity, Activity> {
        val overview = AppStart.launch()
        val app = AppStart.install("AMI")
        val c = AppStart.openMore(app, overview)
        return c to AppStart.tapPad(c, index)!!
    }

    private fun getString(id: Int) = RuntimeEnvironment.getApplication().getString(id)

    private fun find(v: View, text: String): View? = if (v is TextView && v.text.toString().equals(text, true)) v
        else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it), text) } }

    /** Taps the button labelled [text] in the last dialog that has one (SafetyChecker's may be shown after). */
    private fun tap(text: String) {
        org.robolectric.shadows.ShadowDialog.getShownDialogs().reversed().firstNotNullOf { find(it.window!!.decorView, text) }.performClick()
        AppStart.idle()
    }

    @Test
    fun welcomeLeadsThroughThePagesToLogin() {
        val (_, welcome) = openPad(1)
        val pager = welcome.findViewById<ViewPager>(R.id.viewPager)
        assertEquals(3, pager.adapter!!.count)
        welcome.findViewById<View>(R.id.stepBButton).performClick(); AppStart.idle()
        assertEquals(1, pager.currentItem)
        welcome.findViewById<View>(R.id.stepCButton).performClick(); AppStart.idle()
        assertEquals(2, pager.currentItem)
        assertEquals(View.VISIBLE, welcome.findViewById<View>(R.id.loginButton).visibility)
        // TODO (left): login through the privacy dialog against the sign-in stand-in; the dialog was not found shown
    }
}
